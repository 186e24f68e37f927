/*
 * Runs the current-user request on a background thread using the shared ApiClient and PunchStore
 * instances. For a PUT it first builds a JSON body from the locally stored language code. The
 * result string reaches the listener on the main thread in onPostExecute.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PunchStore;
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
 * Performs a GET or PUT for the current user. A PUT answered with 200 returns
 * "server_communication_successful"; a GET returns the body only when it holds "username";
 * anything else becomes "server_communication_error".
 */
public class UserRequestTask extends AsyncTask<URL, Void, String> {
    public interface ResultListener {
        void onResult(String userDetails);
    }

    private ResultListener callback;
    private ApiClient apiClient;
    private PunchStore settings;
    /**
     * Only the exact string "PUT" sends the language; any other value is sent as a GET.
     */
    private String method;

    UserRequestTask(ResultListener callback, Context context, String method) {
        this.method = method;
        this.callback = callback;
        settings = PunchStore.getInstance(context);
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        String currentUserName = settings.getCurrentUserName();
        JSONObject languageJson = new JSONObject();

        if (method.equals("PUT")) {
            try {
                String currentLanguage = settings.getCurrentLanguage(currentUserName);
                // Local codes are mapped to server codes: "fi" becomes "FI", "en" becomes "EN" and
                // "sv" becomes "SE", not "SV". Any other stored value, such as
                // "no_language_available", is sent unchanged.
                switch (currentLanguage) {
                    case "fi":
                        languageJson.put("language", "FI");
                        break;
                    case "sv":
                        languageJson.put("language", "SE");
                        break;
                    case "en":
                        languageJson.put("language", "EN");
                        break;
                    default:
                        languageJson.put("language", currentLanguage);
                        break;
                }
            } catch (JSONException e) {
                // If put fails, the error is only logged and the request still goes out with
                // whatever the body holds.
                e.printStackTrace();
            }
        }

        try {
            if (NetworkUtil.isNetworkConnected()) {
                if (method.equals("PUT")) {
                    urlConnection = apiClient.sendRequest("PUT", languageJson, urls[0]);
                } else {
                    urlConnection = apiClient.sendRequest("GET", null, urls[0]);
                }
                if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A successful PUT returns before any attempt to read the response body.
                    if (method.equals("PUT")) {
                        return "server_communication_successful";
                    }
                    if (urlConnection.getInputStream() != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        StringBuilder buffer = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        reader.close();

                        // A body that is not a JSON object throws here and becomes the error
                        // marker.
                        JSONObject json = new JSONObject(buffer.toString());

                        // Check if the response has the necessary user details
                        if (json.has("username")) {
                            return json.toString(); // Return the user details JSON string
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            return "server_communication_error";
        } finally {
            // The finally block also runs for the returns inside try, so the connection is closed
            // on success paths too.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return "server_communication_error";
    }

    @Override
    protected void onPostExecute(String userDetails) {
        // Every result, whether marker or JSON, is passed on to the callback.
        switch (userDetails) {
            case "server_communication_error":
                break;
            case "server_communication_successful":
                break;
        }
        callback.onResult(userDetails);
    }
}
