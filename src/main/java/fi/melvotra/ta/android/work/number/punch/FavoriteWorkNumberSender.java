/*
 * Sends a JSON payload of favorite work numbers to the server on a background thread and reports
 * the outcome to a listener on the UI thread. doInBackground checks connectivity, posts the
 * payload through ApiClient and turns the response into a result key. onPostExecute then passes
 * that key on.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.auth.ApiClient;
import fi.melvotra.ta.android.util.NetworkUtil;

public class FavoriteWorkNumberSender extends AsyncTask<URL, Void, String> {
    private ResultListener listener;
    private ApiClient apiClient;
    private JSONObject payload;

    /**
     * Package-private; WorkNumberSyncer.sendFavorites creates it with the payload it wants posted.
     */
    FavoriteWorkNumberSender(ResultListener listener, Context context, JSONObject payload) {
        this.listener = listener;
        this.payload = payload;
        apiClient = ApiClient.getInstance(context);
    }

    public interface ResultListener {
        void onResult(String message);
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection httpURLConnection = null;
        try {
            // Returns before any connection is opened, so the finally block has nothing to
            // disconnect.
            if (!NetworkUtil.isNetworkConnected())
                return "no_internet";

            // Only the first URL passed to execute is used.
            httpURLConnection = apiClient.sendRequest("POST", payload, urls[0]);
            // Any status other than 200, or a null connection, counts as an error.
            if (null != httpURLConnection && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "fav_work_number_send_successful";
            } else {
                return "fav_work_number_send_error";
            }
        } catch (IOException e) {
            return "no_internet";
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {

        // Only the three keys doInBackground can return are forwarded; anything else would reach
        // no listener.
        switch (s) {
            case "fav_work_number_send_successful":
            case "no_internet":
            case "fav_work_number_send_error":
                listener.onResult(s);
                break;
        }
    }
}
