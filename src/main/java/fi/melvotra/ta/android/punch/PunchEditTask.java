package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes an asynchronous HTTP request for inserting, editing, or removing a punch record.
 *
 * This task builds a JSON payload from the punch details and sends the request using an
 * {@link HttpURLConnection} object.
 */
public class PunchEditTask extends AsyncTask<URL, Void, String> {
    /**
     * The task keeps its own copies of the fields it sends, so later changes to the caller do not
     * alter a request in flight.
     */
    private PunchEditCallback callback;
    private String punchId;
    private String newPunchTime;
    private String buttonId;
    private String comment;
    private String multiPunch;
    private String action;
    private ApiClient apiClient;

    /**
     * Constructor for the PunchEditTask.
     * @param callback Callback for handling the result.
     * @param context Application context.
     * @param action Action type: HTTP method ("POST" or "PUT"), or "remove" for deletion.
     * @param punchId The unique identifier of the punch.
     * @param newPunchTime The new punch time (for updates).
     * @param buttonId The ID of the button.
     * @param comment User comment, if any.
     * @param multiPunch Flag indicating if it's a multi-punch scenario.
     */
    PunchEditTask(PunchEditCallback callback, Context context, String action, String punchId, String newPunchTime, String buttonId, String comment, String multiPunch) {
        this.callback = callback;
        this.punchId = punchId;
        this.newPunchTime = newPunchTime;
        this.buttonId = buttonId;
        this.comment = comment;
        this.multiPunch = multiPunch;
        this.action = action;
        apiClient = ApiClient.getInstance(context);
    }

    /**
     * Performs the HTTP request in the background.
     * Constructs a JSON payload if necessary and sends the request via HttpURLConnection.
     * @param urls The endpoint URL.
     * @return A result string indicating success or the type of error.
     */
    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        JSONObject json = new JSONObject();
        // Build the JSON payload for non-remove actions
        try {
            // A removal sends no body; the punch id travels in the URL instead.
            if (!action.equals("remove")) {
                json.put("punchId", punchId);
                json.put("newPunchTime", newPunchTime);
                json.put("buttonId", buttonId);
                json.put("comment", comment);
                json.put("multiPunch", multiPunch);
            }
        } catch (JSONException e) {
            // A failed put leaves the payload partly built, and the request is still sent.
            e.printStackTrace();
        }
        // Execute the HTTP request
        try {
            // The connectivity check runs before any connection is opened, so offline calls never
            // reach the server.
            if (!NetworkUtil.isNetworkConnected()) {
                return "no_internet";
            }
            // "remove" is translated to the HTTP DELETE method; every other action is passed
            // through as the method name.
            if (!action.equals("remove")) {
                // Send the request.
                urlConnection = apiClient.sendRequest(action, json, urls[0]);
            } else {
                // Send DELETE request without a payload.
                urlConnection = apiClient.sendRequest("DELETE", null, urls[0]);
            }
            // Check if the request was successful
            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "edit_punch_successful";
            }
        } catch (IOException exception) {
            // Every I/O failure is reported as missing connectivity, not as a server error.
            return "no_internet";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Return an error if the request was unsuccessful
        return "edit_punch_error";
    }

    /**
     * Processes the result after task execution.
     * Executes the callback for any recognized result.
     * @param result The result string.
     */
    @Override
    protected void onPostExecute(String result) {
        // Unrecognised results are dropped without calling the callback.
        switch (result) {
            case "no_internet":
            case "edit_punch_successful":
            case "edit_punch_error":
                callback.onResult(result);
                break;
        }
    }

    /**
     * Callback interface for handling the result of the punch edit task.
     */
    public interface PunchEditCallback {
        void onResult(String result);
    }
}
