/*
 * Runs one HTTP request off the main thread to add, update or remove this device's registration
 * for notifications, then reports the outcome as a short result string. The operation string
 * chooses the HTTP method and whether a body is sent. doInBackground returns one of three result
 * strings, and onPostExecute passes it to the listener on the main thread. Only the first URL
 * given to execute is used.
 */
package fi.melvotra.ta.android.firebase;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationKeyTask extends AsyncTask<URL, Void, String> {
    /**
     * Client taken from ApiClient.getInstance for the given context; it sends the request and
     * returns the open connection.
     */
    private ApiClient networkClient;
    private String registrationId;
    private String operation;
    private NotificationResultListener listener;

    /**
     * Receives "notification_addOrRemove_successful", "notification_addOrRemove_error" or
     * "no_internet" on the main thread.
     */
    interface NotificationResultListener {
        void onResult(String result);
    }

    /**
     * operation must not be null, because doInBackground calls equals on it. "add", "update" and
     * "remove" are the handled values, and anything else falls through to GET.
     */
    NotificationKeyTask(NotificationResultListener listener, final Context context, String registrationId, String operation) {
        this.listener = listener;
        this.registrationId = registrationId;
        this.operation = operation;
        networkClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        JSONObject notificationData = new JSONObject();
        try {
            // Only add and update fill the body, so remove and other operations send an empty JSON
            // object.
            if (operation.equals("add") || operation.equals("update")) {
                notificationData.put("registrationId", registrationId);
                notificationData.put("notificationKeyType", "ANDROID");
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        HttpURLConnection connection = null;
        try {
            String networkOperation;

            switch (operation) {
                case "update":
                case "add":
                    networkOperation = "POST";
                    break;
                case "remove":
                    networkOperation = "DELETE";
                    break;
                default:
                    networkOperation = "GET";
                    break;
            }

            // When offline the task returns at once and sends no request; the finally block still
            // runs but finds no connection.
            if (NetworkUtil.isNetworkConnected()) {
                connection = networkClient.sendRequest(networkOperation, notificationData, urls[0]);
            } else {
                return "no_internet";
            }

            // Only HTTP 200 counts as success, so a 201 or 204 is reported as an error.
            if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "notification_addOrRemove_successful";
            } else {
                return "notification_addOrRemove_error";
            }
        } catch (IOException err) {
            return "no_internet";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the three known result strings reach the listener; any other value is dropped.
        switch (result) {
            case "notification_addOrRemove_successful":
            case "notification_addOrRemove_error":
            case "no_internet":
                listener.onResult(result);
                break;
        }
    }
}
