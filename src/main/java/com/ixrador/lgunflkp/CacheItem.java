/*
 * Serializable per-URI record; a new item has path "", progress 0, status NONE and downloaded
 * false.
 */
package com.ixrador.lgunflkp;

import java.io.Serializable;

public class CacheItem implements Serializable {

	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	int progress;
	Status status = Status.NONE;
	boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
