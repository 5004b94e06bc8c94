/*
 * Keeps one CacheItem per source URI in memory and reports status changes to one optional
 * listener. Setters create an item on first write, while getters fall back to a fresh default
 * item, so only writes add keys. Only the item map crosses a Parcel, so a map rebuilt by CREATOR
 * has no listener.
 */
package com.ixrador.lgunflkp;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	/**
	 * Returns the stored item or stores a new default one, so every setter writes to an item that
	 * stays in the map.
	 */
	private CacheItem item(String fromURI) {
		CacheItem item = items.get(fromURI);
		if ( item == null ) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public void updateItem(String fromURI,int progress, CacheItem.Status status) {
		item(fromURI).progress = progress;
		setStatus(fromURI, status);
	}

	@Override
	public void setProgress(String fromURI,int progress) {
		// Progress alone never reaches the listener.
		item(fromURI).progress = progress;
	}

	@Override
	public void setStatus(String fromURI,CacheItem.Status status) {
		item(fromURI).status = status;
		if ( listener != null ) { listener.setStatus(fromURI, status); }
	}

	@Override
	public void setPath(String fromURI,String path) {
		item(fromURI).path = path;
	}

	@Override
	public void setDownloaded(String fromURI,boolean downloaded) {
		item(fromURI).downloaded = downloaded;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public String getFileName(String fromURI) {
		// For a URI never set the path is "", and File("").getName() gives "".
		return new File(getPath(fromURI)).getName();
	}

	@Override
	public String getPath(String fromURI) {
		return getItem(fromURI).path;
	}

	@Override
	public CacheItem.Status getStatus(String fromURI) {
		return getItem(fromURI).status;
	}

	@Override
	public boolean isCached(String fromURI) {
		return getItem(fromURI).downloaded;
	}

	@Override
	public boolean contains(String fromURI) {
		return items.containsKey(fromURI);
	}

	// the file is named by a UUID made from the URL, so that two URLs never share a path
	@Override
	public String createPath(String url) {
		// nameUUIDFromBytes is deterministic, so the same URL always gets the same file and a
		// repeat download writes over it.
		String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixrador.lgunflkp/cache").getPath();
	}

	@Override
	public CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// The fallback item is not stored, so reading an unknown URI leaves contains false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	@SuppressWarnings("unchecked")
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
