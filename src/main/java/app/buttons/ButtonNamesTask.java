/*
 * Performs the GET for the button list on a background thread and reports to a ButtonNamesListener
 * on the main thread. The listener gets the re-serialized JSON only when the network is connected,
 * the server answers 200 and the object has a "buttons" key. Each other handled case, including IO
 * and JSON errors, yields "server_communication_error".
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

class ButtonNamesTask extends AsyncTask<URL, Void, String> {

    private ApiClient client;
    private ButtonNamesListener listener;

    ButtonNamesTask(ButtonNamesListener listener, Context context) {
        this.listener = listener;
        client = ApiClient.getInstance(context);
    }


    @Override
    protected String doInBackground(URL... urls) {

        HttpURLConnection connection = null;

        try {
            if (NetworkUtil.isNetworkConnected()) {

                connection = client.sendRequest("GET", null, urls[0]);

                // A null connection skips reading and ends at the sentinel return below.
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getInputStream() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuilder builder = new StringBuilder();

                    String line;

                    // Each line gets a "\n" appended, so a body split over several lines parses
                    // the same as a single-line one.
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
            // Disconnects after either return inside the try, as well as after the fall-through.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return "server_communication_error";

    }

    @Override
    protected void onPostExecute(String result) {

        switch (result) {
            case "server_communication_error":
                break;
            default:
                break;
        }

        listener.onResult(result);
    }

    interface ButtonNamesListener {
        void onResult(String result);
    }
}
