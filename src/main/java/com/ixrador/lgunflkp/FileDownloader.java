/*
 * Downloads one URL into a given file on the IntentService worker thread. HTTP error codes and
 * refused content types fail before any byte is written. Otherwise it broadcasts DOWNLOADING,
 * copies the body, then broadcasts DOWNLOADED with the path and autoplay flag. Any IOException on
 * the way, a malformed URL included, deletes the target file and broadcasts ERROR with the
 * message. Every broadcast carries the source URI and is limited to this package.
 */
package com.ixrador.lgunflkp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			int code = connection.getResponseCode();
			// Status 400 and up, e.g. 404, fails with "HTTP 404 " followed by the server's reason
			// phrase.
			if ( code >= 400 ) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if ( contentType != null && unacceptableMimeTypes != null ) {
				for ( String mimeType : unacceptableMimeTypes ) {
					// Prefix match, so an entry "text/html" refuses "text/html; charset=utf-8";
					// without a header or a list the check is skipped.
					if ( contentType.startsWith(mimeType) ) {
						throw new IOException("Unacceptable content type " + contentType);
					}
				}
			}
			Intent downloading = broadcast("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADING", fromURI);
			downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			sendBroadcast(downloading);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1.
				for ( int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			}
			Intent downloaded = broadcast("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADED", fromURI);
			downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			sendBroadcast(downloaded);
		} catch (IOException e) {
			// Removes a partial copy; since the path comes from the caller, a file already at
			// toPath is removed too.
			file.delete();
			Intent error = broadcast("com.ixrador.lgunflkp.FileDownloader.broadcast.ERROR", fromURI);
			error.putExtra(AudioCacheService.EXTRA_ERROR, e.getMessage());
			sendBroadcast(error);
		} finally {
			// Runs after success and failure alike.
			if ( connection != null ) { connection.disconnect(); }
		}
	}

	/**
	 * Each result carries the source URI so the receiver can tell which item it belongs to.
	 */
	private Intent broadcast(String action, String fromURI) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
		return intent;
	}
}
