/*
 * Sends an HTTP DELETE to the URL passed to execute on a background thread and reduces the outcome
 * to one of three status strings, which onPostExecute hands to the callback on the main thread. No
 * network or an IOException gives no_internet, a null connection or any status but 200 gives the
 * error string, and only 200 gives success.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.auth.ApiClient;
import fi.melvotra.ta.android.util.NetworkUtil;

// Deletes a work number punch on the server
public class DeletePunchTask extends AsyncTask<URL, Void, String> {

    private DeleteCallback callback;
    private ApiClient httpClient;

    public interface DeleteCallback {
        void onResult(String result);
    }

    DeletePunchTask(DeleteCallback callback, Context ctx) {
        this.callback = callback;
        this.httpClient = ApiClient.getInstance(ctx);
    }

    @Override
    protected String doInBackground(URL... urls) {

        HttpURLConnection urlConnection = null;
        String resultMess;
        try {

            if(!NetworkUtil.isNetworkConnected()) {
                resultMess = "no_internet";
                return resultMess;
            }
            urlConnection = httpClient.sendRequest("DELETE", null, urls[0]);
            if (urlConnection == null || urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                resultMess = "DELETE_WORK_NUMBER_PUNCH_ERROR";
                return resultMess;
            } else {
                // Success
                resultMess = "DELETE_WORK_NUMBER_PUNCH_SUCCESSFUL";
                return resultMess;
            }

        } catch (IOException e) {
            resultMess = "no_internet";
            return resultMess;
        } finally {
            // The connection is closed on every path, including the early returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        }


    @Override
    protected void onPostExecute(String result)
    {
        // doInBackground can only return these three strings, so every completed task reaches the
        // callback.
        switch(result)
        {
            case "DELETE_WORK_NUMBER_PUNCH_SUCCESSFUL":
            case "no_internet":
            case "DELETE_WORK_NUMBER_PUNCH_ERROR":
                callback.onResult(result);
                break;
        }
    }
}
