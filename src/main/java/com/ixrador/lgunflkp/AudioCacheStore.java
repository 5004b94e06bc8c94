/*
 * Contract for per-URI cache records: setters and getters keyed by source URI, path helpers for
 * the cache directory, and a StatusListener that AudioCacheMap calls on each status change.
 */
package com.ixrador.lgunflkp;

public interface AudioCacheStore {

	interface StatusListener {
		void setStatus(String fromURI,CacheItem.Status status);
	}

	void updateItem(String fromURI,int progress, CacheItem.Status status);

	void setProgress(String fromURI,int progress);

	void setStatus(String fromURI,CacheItem.Status status);

	void setPath(String fromURI,String path);

	void setDownloaded(String fromURI,boolean downloaded);

	void setListener(StatusListener listener);

	String getFileName(String fromURI);

	String getPath(String fromURI);

	CacheItem.Status getStatus(String fromURI);

	boolean isCached(String fromURI);

	boolean contains(String fromURI);

	String createPath(String url);

	String getCacheDirectory();

	CacheItem getItem(String fromURI);
}
