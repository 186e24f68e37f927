/*
 * Fetches the tenant configuration with a background GET. When the JSON has
 * "realtimeMultipunchingOn", it builds an IndexedFlagBuilder from that flag and from
 * "historyWorknumberPunchHours" and saves it under the current user's id. The result is either
 * "tenant_configuration_successful" or "server_communication_error", and onPostExecute forwards it
 * to the listener on the main thread.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;
import android.os.AsyncTask;

import app.database.IndexedFlagBuilder;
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

public class TenantConfigurationTask extends AsyncTask<URL, Void, String> {
    interface ResultListener {
        void onResult(String tenantConfiguration);
    }

    private ResultListener callback;
    private ApiClient apiClient;
    private PunchStore settings;

    TenantConfigurationTask(ResultListener callback, Context context) {
        this.callback = callback;
        settings = PunchStore.getInstance(context);
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        String currentUserName = settings.getCurrentUserName();
        // The id is resolved before the request, so the configuration is saved for the user who
        // was current at start.
        int currentUserId = settings.getUserId(currentUserName);

        try {
            if (NetworkUtil.isNetworkConnected()) {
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

                        JSONObject tenantConfig = new JSONObject(buffer.toString());
                        // Only the multipunching key is checked. A missing
                        // "historyWorknumberPunchHours" throws at getInt and yields the error
                        // marker with nothing saved.
                        if (tenantConfig.has("realtimeMultipunchingOn")) {
                            IndexedFlagBuilder realtimeMultipunchingState = new IndexedFlagBuilder();
                            realtimeMultipunchingState.withRealTimeMultiPunchEnabled(tenantConfig.getBoolean("realtimeMultipunchingOn"));
                            realtimeMultipunchingState.withHistoryWorkNumberPunchHours(tenantConfig.getInt("historyWorknumberPunchHours"));
                            // Saving happens only after both values were read, so a partial
                            // configuration is never stored.
                            settings.saveTenantConfiguration(currentUserId, realtimeMultipunchingState);
                            return "tenant_configuration_successful";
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
        // Reached without any exception when offline, when the connection is null or not 200, or
        // when the key is absent.
        return "server_communication_error";
    }

    @Override
    protected void onPostExecute(String result) {
        // doInBackground returns only these two markers, so the listener hears the outcome of
        // every run.
        switch (result) {
            case "tenant_configuration_successful":
                callback.onResult(result);
                break;
            case "server_communication_error":
                callback.onResult(result);
                break;
        }
    }
}
