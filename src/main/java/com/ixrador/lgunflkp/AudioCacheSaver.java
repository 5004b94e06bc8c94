/*
 * Writes the item map of a parcelled AudioCacheMap extra to a private app file on the worker
 * thread, replacing earlier content. It then broadcasts SAVED, or ERROR on an I/O failure, with
 * the file name, within this package.
 */
package com.ixrador.lgunflkp;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "com.ixrador.lgunflkp.AudioCacheSaver.broadcast.SAVED";
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			out.writeObject(cache.items);
		} catch (IOException e) {
			action = "com.ixrador.lgunflkp.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.setPackage(getPackageName());
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
