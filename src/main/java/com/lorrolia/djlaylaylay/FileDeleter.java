/*
 * Takes file paths as the AsyncTask parameters and deletes each existing file on a background
 * thread. It then reports one combined result to the callback on the main thread.
 */
package com.lorrolia.djlaylaylay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback whether they
 * are all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        // A null paths array deletes nothing and reports success.
        if (paths != null) {
            for (String path : paths) {
                // Null or empty paths are skipped and do not count as failures.
                if (path == null || path.length() == 0)
                    continue;
                File file = new File(path);
                // A file that is already gone counts as deleted. Only a failed delete of an
                // existing file makes the result false, and the loop carries on, so the other
                // files are still deleted.
                if (file.exists() && !file.delete())
                    successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // A null Boolean is reported as failure rather than being unboxed into an exception.
        if (callback != null)
            callback.onDeleted(successful != null && successful);
    }
}
