/*
 * Runs the favourites GET on a background thread and passes the outcome to a FavouritesListener on
 * the main thread. Success means a connected network, HTTP 200 and a JSON object with "buttons",
 * which is returned re-serialized. The handled failures all return "server_communication_error".
 * Unlike the other two tasks, the class and its listener interface are public.
 */
package app.buttons;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesTask extends AsyncTask<URL, Void, String> {

    /**
     * Receives either the JSON text or the error sentinel, so implementers must check for the
     * sentinel before parsing.
     */
    public interface FavouritesListener {
        void onResult(String result);
    }

    private ApiClient client;
    private FavouritesListener listener;

    FavouritesTask(FavouritesListener listener, Context context) {
        this.listener = listener;
        this.client = ApiClient.getInstance(context);
    }


    @Override
    protected String doInBackground(URL... urls) {

        HttpURLConnection connection = null;

        try {
            if (NetworkUtil.isNetworkConnected()) {

                connection = client.sendRequest("GET", null, urls[0]);

                // The stream is read only after the status check. Non-200 answers and a null
                // connection both reach the sentinel return at the end.
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getInputStream() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuilder builder = new StringBuilder();

                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();

                    JSONObject jsonObject = new JSONObject(builder.toString());

                    if (jsonObject.has("buttons")) {
                        return jsonObject.toString();
                    }
                }
            }

        } catch (IOException | JSONException e) {
            return "server_communication_error";
        } finally {
            // Runs after the returns inside the try as well, so the connection is closed on each
            // handled path.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return "server_communication_error";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);

    }
}
