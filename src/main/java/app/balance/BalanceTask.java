/*
 * Runs one GET off the main thread and gives the listener either the response JSON or the sentinel
 * "server_communication_error". doInBackground returns the sentinel when there is no network, the
 * status is not 200, the body is not JSON, or the object lacks "balance". onPostExecute then
 * passes the value to the listener on the main thread.
 */
package app.balance;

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

class BalanceTask extends AsyncTask<URL, Void, String> {

    private ApiClient client;
    private BalanceListener listener;

    BalanceTask(BalanceListener listener, Context context) {
        this.listener = listener;
        client = ApiClient.getInstance(context);
    }


    @Override
    protected String doInBackground(URL... urls) {

        HttpURLConnection connection = null;

        try {
            if (NetworkUtil.isNetworkConnected()) {

                connection = client.sendRequest("GET", null, urls[0]);

                // The body is read only on HTTP 200; any other code, or a null connection, falls
                // through to the sentinel return at the end.
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getInputStream() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuilder builder = new StringBuilder();

                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();

                    // Lines are rejoined with "\n" and parsed. The string returned is the parsed
                    // object re-serialized, which BalanceFetcher then parses a second time.
                    JSONObject jsonObject = new JSONObject(builder.toString());


                    if (jsonObject.has("balance")) {
                        return jsonObject.toString();
                    }
                }
            }

        } catch (IOException | JSONException e) {
            return "server_communication_error";
        } finally {
            // Runs on every exit from the try, including the early returns, so the connection is
            // released on success and failure alike.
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

    interface BalanceListener {
        void onResult(String result);
    }
}
