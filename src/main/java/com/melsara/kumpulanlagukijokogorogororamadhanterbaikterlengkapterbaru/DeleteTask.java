package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its callback on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
