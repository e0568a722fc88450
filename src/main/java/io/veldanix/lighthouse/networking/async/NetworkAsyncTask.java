/*
 * Runs the wrapped Runnable in doInBackground when execute() is called, and publishes nothing back
 * to the main thread.
 */
package io.veldanix.lighthouse.networking.async;

import android.os.AsyncTask;

/**
 * Runs a request's Runnable off the main thread.
 */
public class NetworkAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Runnable mRunnable;

    public NetworkAsyncTask(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mRunnable.run();
        return null;
    }
}
