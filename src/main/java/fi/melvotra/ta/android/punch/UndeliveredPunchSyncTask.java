package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.os.AsyncTask;

import app.buttons.ButtonNamesFetcher;
import app.database.PunchStore;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.GlobalContext;
import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that synchronizes undelivered punch records from the local database with the server.
 * <p>
 * During the process, the task:
 * <ul>
 *   <li>Builds a JSON payload from the local cache of unsynchronized punches.</li>
 *   <li>Submits the punch data to the server in an HTTP POST request.</li>
 *   <li>Processes the server's validation errors, updating the local database with delivery statuses.</li>
 * </ul>
 * The final result is communicated via the provided {@link UndeliveredPunchCallback}.
 */
public class UndeliveredPunchSyncTask extends AsyncTask<URL, Void, String> {

    private UndeliveredPunchCallback callback;
    private PunchJsonBuilder jsonBuilder;
    private PunchStore database;
    private ApiClient apiClient;

    /**
     * Constructor for the UndeliveredPunchSyncTask.
     *
     * @param callback A callback to receive the final result of the task.
     * @param context  The application's context.
     */
    public UndeliveredPunchSyncTask(UndeliveredPunchCallback callback, Context context) {
        this.callback = callback;
        jsonBuilder = new PunchJsonBuilder(context);
        database = PunchStore.getInstance(context);
        apiClient = ApiClient.getInstance(context);
    }

    /**
     * Handles the HTTP exchange:
     * <ol>
     *   <li>Builds a JSON payload from cached punches stored in the local database.</li>
     *   <li>Sends the punch data to the server via an HTTP POST request.</li>
     *   <li>Processes the server's response:
     *       <ul>
     *         <li>If successful (HTTP 200), the sync is reported as successful.</li>
     *         <li>If validation errors are returned, each rejected punch is marked in the database:
     *             a punch ID that was already added is marked OK, any other error is marked ERROR.
     *             An unknown button also triggers a single refetch of the button names.</li>
     *       </ul>
     *   </li>
     *   <li>Handles exceptions such as network errors or JSON parsing issues.</li>
     * </ol>
     * @return A string indicating the result of the synchronization process:
     *         <ul>
     *           <li>"no_undelivered_punch" if there are no punches to deliver.</li>
     *           <li>"punch_successful" if the sync is successful or the validation errors were processed.</li>
     *           <li>"punch_error" if a JSON error occurs or the server response can't be handled.</li>
     *           <li>"no_internet" if the device is not connected to the Internet or a network error occurs.</li>
     *         </ul>
     */
    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        String currentUser = database.getCurrentUserName();
        int currentUserId = database.getUserId(currentUser);
        JSONArray punches = null;
        JSONObject json = null;
        try {
            // If building the payload fails, punches stays null and the task reports
            // "no_undelivered_punch".
            json = jsonBuilder.buildPunches();
            punches = json.getJSONArray("punches");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (punches != null && punches.length() > 0) {
            try {
                if (!NetworkUtil.isNetworkConnected()) {
                    return "no_internet";
                }
                urlConnection = apiClient.sendRequest("POST", json, urls[0]);
                if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    // A 200 leaves local statuses untouched here.
                    if (in != null) {
                        return "punch_successful";
                    }
                }
                if (urlConnection != null && urlConnection.getErrorStream() != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getErrorStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    JSONObject errorJson = new JSONObject(builder.toString());
                    if (errorJson.has("validationErrors")) {
                        // Index of each rejected punch mapped to its error message
                        HashMap<Integer, String> errorByIndex = new HashMap<>();
                        JSONArray validationErrors = errorJson.getJSONArray("validationErrors");
                        for (int i = 0; i < validationErrors.length(); i++) {
                            JSONObject field = validationErrors.getJSONObject(i);
                            String key = field.getString("key");
                            String message = field.getString("message");
                            // Only keys for single punches are used; the digits of the key give
                            // the index, e.g. "punches[3].id" gives 3.
                            if (key.startsWith("punches") && !key.equals("punches")) {
                                errorByIndex.put(Integer.valueOf(key.replaceAll("[^0-9]", "")), message);
                            }
                        }
                        boolean buttonNamesFetched = false;
                        // Indexes refer to positions in the payload just sent, so each error maps
                        // back to the punch at that position.
                        for (int i = 0; i < punches.length(); i++) {
                            if (errorByIndex.containsKey(i)) {
                                JSONObject punch = punches.getJSONObject(i);
                                String errorMessage = errorByIndex.get(i);
                                // A duplicate id means the server already has the punch, so it is
                                // marked delivered, not failed.
                                if (errorMessage != null && errorMessage.equals("Punch ID already added")) {
                                    database.updateButtonClickStatus(currentUserId, punch.getString("id"), "OK", "false");
                                } else {
                                    if (errorMessage != null && errorMessage.equals("Button does not exist")) {
                                        // Refetch the button names only once per sync
                                        if (!buttonNamesFetched) {
                                            // The fetch uses the application context, not the
                                            // task's context, so it does not depend on the caller.
                                            new ButtonNamesFetcher(
                                                    GlobalContext.getAppContext()).fetchButtonNames();
                                            buttonNamesFetched = true;
                                        }
                                    }
                                    database.updateButtonClickStatus(currentUserId, punch.getString("id"), "ERROR", "false");
                                }
                            }
                        }
                        // Punches without a matching error keep their status; the run still
                        // reports success.
                        return "punch_successful";
                    }
                }
            } catch (IOException exception) {
                return "no_internet";
            } catch (JSONException exception) {
                return "punch_error";
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Reached for error responses without "validationErrors" or without any readable body.
            return "punch_error";
        } else {
            return "no_undelivered_punch";
        }
    }

    /**
     * Called on the main thread after {@link #doInBackground(URL...)} completes.
     * <p>
     * The final result is passed back to the callback for further handling in the UI.
     * </p>
     *
     * @param result The result string from the background operations.
     */
    @Override
    protected void onPostExecute(String result) {
        // Results outside this list are dropped without calling the callback.
        switch (result) {
            case "no_undelivered_punch":
            case "punch_error":
            case "no_internet":
            case "punch_successful":
                callback.onResult(result);
                break;
        }
    }

    /**
     * Callback interface for receiving the result of the undelivered punch synchronization task.
     */
    public interface UndeliveredPunchCallback {
        void onResult(String result);
    }
}
