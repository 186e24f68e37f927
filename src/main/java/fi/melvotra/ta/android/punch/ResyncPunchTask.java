package fi.melvotra.ta.android.punch;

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

/**
 * Executes an HTTP POST request asking the server to resync the punches of a date.
 * <p>
 * The request is performed via an {@link HttpURLConnection} object. An error response
 * containing "errors" is reported as an invalid date.
 * </p>
 */
public class ResyncPunchTask extends AsyncTask<URL, Void, String> {
    private ResyncPunchCallback callback; // Callback for passing the result.
    private String date; // Date for which punches need resync.
    private ApiClient apiClient;

    /**
     * Constructor for ResyncPunchTask.
     * @param callback Callback for returning the result.
     * @param context Application context.
     * @param date The date string for which punches are to be resynced.
     */
    ResyncPunchTask(ResyncPunchCallback callback, Context context, String date) {
        this.callback = callback;
        this.date = date;
        apiClient = ApiClient.getInstance(context);
    }

    /**
     * Performs the HTTP POST request in the background.
     * @param urls The resync endpoint URL.
     * @return A result string indicating success or the type of error.
     */
    @Override
    protected String doInBackground(URL... urls) {
        // The payload holds only the date being resynced.
        HttpURLConnection urlConnection = null;
        JSONObject json = new JSONObject();
        try {
            json.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!NetworkUtil.isNetworkConnected()) {
                return "no_internet";
            }
            // Send the resync request for the date.
            urlConnection = apiClient.sendRequest("POST", json, urls[0]);
            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "resync_punch_successful";
            } else if (urlConnection != null && urlConnection.getErrorStream() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                JSONObject errorJson = new JSONObject(builder.toString());
                // Any error body containing "errors" is reported as an invalid date, whatever the
                // errors say.
                if (errorJson.has("errors")) {
                    return "invalid_date";
                } else {
                    return "resync_punch_error";
                }
            }
        } catch (IOException exception) {
            // Every I/O failure is reported as missing connectivity.
            return "no_internet";
        } catch (JSONException exception) {
            return "resync_punch_error";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // If the request failed, return an error message.
        return "resync_punch_error";
    }

    /**
     * Processes the final result and passes it to the callback.
     * @param result The result string.
     */
    @Override
    protected void onPostExecute(String result) {
        // Results outside this list are dropped without calling the callback.
        switch (result) {
            case "resync_punch_successful":
            case "no_internet":
            case "resync_punch_error":
            case "invalid_date":
                callback.onResult(result);
                break;
        }

    }

    /**
     * Callback interface for handling resync punch task results.
     */
    public interface ResyncPunchCallback {
        void onResult(String result);
    }
}
