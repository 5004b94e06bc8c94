/*
 * Reads a serialized item map from a private app file on the IntentService worker thread and
 * reports back by broadcast. On success a LOADED intent carries a new AudioCacheMap; a missing
 * file, read failure or wrong type turns it into ERROR. Both carry the file name and are limited
 * to this package.
 */
package com.ixrador.lgunflkp;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			AudioCacheMap cache = new AudioCacheMap();
			// The cast checks only that the object is a HashMap; key and value types go unchecked
			// at runtime.
			cache.items = (HashMap<String, CacheItem>) in.readObject();
			result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result.setAction("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.ERROR");
		}
		result.setPackage(getPackageName());
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
