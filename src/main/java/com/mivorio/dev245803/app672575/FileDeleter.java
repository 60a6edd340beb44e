/*
 * Deletes files by path on a background thread and reports a single combined result on the main
 * thread.
 */
package com.mivorio.dev245803.app672575;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its {@link Callback} whether all were deleted. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
