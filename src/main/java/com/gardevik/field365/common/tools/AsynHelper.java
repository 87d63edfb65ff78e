/*
 * Wraps a one-off AsyncTask around an IListener: its doInBackground runs on the background thread,
 * then its onPostExecute runs on the UI thread.
 */
package com.gardevik.field365.common.tools;

import android.os.AsyncTask;

/**
 * 在后台执行一些需要时间的方法，可以在去加载框
 */
public class AsynHelper {

    /**
     * Returns a fresh task on each call, since an AsyncTask can execute only once.
     */
    public static AsyncTask<IListener, IListener, IListener> get() {
        return new AsyncTask<IListener, IListener, IListener>() {
            @Override
            protected IListener doInBackground(IListener... params) {
                // Only the first argument runs; executing with no argument fails here with an
                // index error.
                params[0].doInBackground();
                return params[0];
            }

            @Override
            protected void onPostExecute(IListener iListener) {
                iListener.onPostExecute();
                super.onPostExecute(iListener);
            }
        };
    }

    public interface IListener {
        void doInBackground();

        void onPostExecute();
    }
}
