/*
 * Downloads the favourite work number list with a GET on a background thread. It returns either
 * the response JSON, re-serialised, or the single sentinel server_communication_error. No network,
 * a null connection, a non-200 status, a body that is not JSON, or JSON lacking
 * userFavoriteWorkNumbers all give the sentinel. onPostExecute passes every result to the
 * callback, which must tell the two kinds apart.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ApiClient;
import fi.melvotra.ta.android.util.NetworkUtil;

public class FetchFavoritesTask extends AsyncTask<URL, Void, String> {

    public interface FetchCallback {
        void onResult(String result);
    }

    private FetchCallback callback;
    private ApiClient httpClient;

    FetchFavoritesTask(FetchCallback callback, Context ctx) {
        this.callback = callback;
        this.httpClient = ApiClient.getInstance(ctx);
    }

    @Override
    protected String doInBackground(URL... urls) {

        HttpURLConnection urlConnection = null;
        String resultMess;
        try {

            if (!NetworkUtil.isNetworkConnected()) {
                resultMess = "server_communication_error";
                return resultMess;
            }
            // ApiClient builds and sends the request, and a null return is treated below like a
            // failed call.
            urlConnection = httpClient.sendRequest("GET", null, urls[0]);

            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    urlConnection.getInputStream() != null) {

                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

                StringBuilder buffer = new StringBuilder();
                String line;

                // readLine drops line endings, so lines are rejoined with newlines before the body
                // is parsed as JSON.
                while ((line = br.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                br.close();
                JSONObject object = new JSONObject(buffer.toString());
                if (object.has("userFavoriteWorkNumbers")) {
                    // The caller parses this string again, so it must stay a complete JSON object.
                    resultMess = object.toString();
                    return resultMess;
                }
            }
            resultMess = "server_communication_error";
            return resultMess;
        } catch (IOException | JSONException e) {
            resultMess = "server_communication_error";
            return resultMess;
        } finally {
            // The connection is released on every return path, whether the call succeeded or
            // failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        switch (result) {
            case "server_communication_error":
            default:
                callback.onResult(result);
                break;
        }
    }
}
