/*
 * Sends a DELETE request with no body to the first URL passed to execute, off the main thread. The
 * outcome is reduced to "DELETE_FUTURE_PUNCH_SUCCESSFUL", "DELETE_FUTURE_PUNCH_ERROR" or
 * "no_internet", and the listener receives it on the main thread.
 */
package fi.melvotra.ta.android.future.punch;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FuturePunchDeleteTask extends AsyncTask<URL, Void, String> {
    private ApiClient networkClient;
    private DeleteResultListener listener;

    FuturePunchDeleteTask(DeleteResultListener listener, final Context context) {
        this.listener = listener;
        networkClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection connection = null;
        try {
            // When offline the task returns without sending anything.
            if (NetworkUtil.isNetworkConnected()) {
                connection = networkClient.sendRequest("DELETE", null, urls[0]);
            } else {
                return "no_internet";
            }

            // Only HTTP 200 counts as success; 204 and every other code give the error result.
            if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "DELETE_FUTURE_PUNCH_SUCCESSFUL";
            } else {
                return "DELETE_FUTURE_PUNCH_ERROR";
            }
        } catch (IOException err) {
            return "no_internet";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the three known results reach the listener.
        switch (result) {
            case "DELETE_FUTURE_PUNCH_SUCCESSFUL":
            case "DELETE_FUTURE_PUNCH_ERROR":
            case "no_internet":
                listener.onResult(result);
                break;
        }
    }


    public interface DeleteResultListener {
        void onResult(String result);
    }
}
