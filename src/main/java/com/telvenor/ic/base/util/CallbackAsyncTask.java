package com.telvenor.ic.base.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its three stages to a callback: onPreExecute2 on the main thread,
 * onBackground on a worker thread, then onPostExecute2 on the main thread.
 */
public class CallbackAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface TaskCallback {
        void onPreExecute2();

        void onBackground();

        void onPostExecute2();
    }

    private final TaskCallback callback;

    public CallbackAsyncTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute2();
    }

    @Override
    protected Void doInBackground(Void... params) {
        callback.onBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onPostExecute2();
    }
}
