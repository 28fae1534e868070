package com.elrizo.NoraFatehiSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then tells the callback on the main thread whether
 * every one of them is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDelete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for (String path : paths)
        {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDelete(success);
    }
}
