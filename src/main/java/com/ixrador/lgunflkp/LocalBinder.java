/*
 * Binder handing its service object to clients bound in the same process.
 */
package com.ixrador.lgunflkp;

import android.os.Binder;

public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
