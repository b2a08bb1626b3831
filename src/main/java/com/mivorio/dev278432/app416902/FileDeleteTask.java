/*
 * Deletes one path on a background thread and passes the result of File.delete() to the callback
 * on the main thread.
 */
package com.mivorio.dev278432.app416902;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its DeleteCallback whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when the file is missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // onPostExecute runs on the main thread, so the callback may update views.
        callback.onDeleted(deleted);
    }
}
