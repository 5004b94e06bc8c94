/*
 * Tells whether an active network is connected. setContext must run before isConnected, which
 * otherwise has no context. It keeps the application context, and no active network reads as
 * false.
 */
package com.ixrador.lgunflkp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

	private static Context context;

	static void setContext(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
