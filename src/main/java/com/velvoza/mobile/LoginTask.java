/*
 * Runs one FileDownloader request on a background thread and hands its text to a ResultCallback on
 * the UI thread. A null or empty result goes to onEmpty and any other text goes to onResult. If
 * the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the callback
 * gets onCancel. A null callback silences all outcomes.
 */
package com.velvoza.mobile;

import android.content.Context;
import android.os.AsyncTask;

import com.velvoza.mobile.connection.FileDownloader;

public class LoginTask extends AsyncTask<Void, Void, String> {

    private ResultCallback<String> callback;

    private FileDownloader request;

    public LoginTask(Context context, String refUrl, String macAddressHeader,
                     boolean allowInsecure, ResultCallback<String> callback) {
        this.callback = callback;

        request = new FileDownloader(context, refUrl, macAddressHeader, allowInsecure);
    }

    @Override
    protected String doInBackground(Void... params) {
        return request.download();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (callback != null) {
            if (result == null || result.isEmpty()) {
                callback.onEmpty();
            } else {
                callback.onResult(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (callback != null) {
            callback.onCancel();
        }
    }
}
