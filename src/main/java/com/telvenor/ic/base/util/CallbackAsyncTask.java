package com.telvenor.ic.base.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its three stages to a callback: onPreExecute on the main thread,
 * onBackground on a worker thread, then onPostExecute on the main thread.
 */
public class CallbackAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface TaskCallback {
        void onPreExecute();

        void onBackground();

        void onPostExecute();
    }

    private final TaskCallback callback;

    /**
     * callback must not be null; every stage calls it without a check.
     */
    public CallbackAsyncTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the main thread, so the callback must not touch views here.
        callback.onBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onPostExecute();
    }
}
