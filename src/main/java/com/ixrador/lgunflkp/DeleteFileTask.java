/*
 * Deletes one file off the main thread and passes File.delete's result to the callback on the main
 * thread. Only the first path is used.
 */
package com.ixrador.lgunflkp;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
