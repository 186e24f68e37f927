/*
 * Fetches the current user's authorities on a background thread and replaces the user's stored
 * permission list with them. doInBackground looks up the user id in the shared store, sends a GET
 * through the shared API client and reads the whole body. If the body is a JSON object with an
 * "authorities" array, it deletes the user's stored permissions and adds each entry's "authority"
 * string. The body JSON or the "server_communication_error" marker is then passed to the listener
 * on the main thread.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthoritiesTask extends AsyncTask<URL, Void, String> {

    /**
     * Receives either the full response JSON text or the error marker.
     */
    interface ResultListener {
        void onResult(String userPermissions);
    }

    private ResultListener callback;
    private ApiClient apiClient;
    private PunchStore settings;

    AuthoritiesTask(ResultListener callback, Context context) {
        this.callback = callback;
        settings = PunchStore.getInstance(context);
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        String currentUserName = settings.getCurrentUserName();
        // The id is taken when the task starts, so permissions are written for the user who was
        // current then.
        int currentUserId = settings.getUserId(currentUserName);

        try {
            if (NetworkUtil.isNetworkConnected()) {
                // Only the first URL is used; running the task with no URL throws at urls[0].
                urlConnection = apiClient.sendRequest("GET",null,urls[0]);
                if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (urlConnection.getInputStream() != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        StringBuilder buffer = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        reader.close();

                        JSONObject userPermissions = new JSONObject(buffer.toString());
                        if (userPermissions.has("authorities")) {
                            // Deleting first makes the stored set match the response. An entry
                            // without "authority" throws after the delete, which leaves the list
                            // partly filled and returns the error marker.
                            settings.deleteUserPermissions(currentUserId);
                            JSONArray authorities = userPermissions.getJSONArray("authorities");
                            for (int i = 0; i < authorities.length(); i++) {
                                JSONObject authority = authorities.getJSONObject(i);
                                String permission = authority.getString("authority");
                                settings.addUserPermission(currentUserId, permission);
                            }
                            return userPermissions.toString();
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            return "server_communication_error";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached when offline, when the connection is null or not 200, or when the body has no
        // "authorities" key.
        return "server_communication_error";
    }

    @Override
    protected void onPostExecute(String userPermissions) {
        // Every result, including the error marker, goes on to the callback.
        switch (userPermissions) {
            case "server_communication_error":
                break;
        }
        callback.onResult(userPermissions);
    }
}
