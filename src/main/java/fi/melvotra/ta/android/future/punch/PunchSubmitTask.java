/*
 * Posts a future-punch payload off the main thread and sorts the server's answer into result
 * strings for the listener. The payload must contain a non-empty "futurePunches" array; otherwise
 * no request is made and the result is "no_undelivered_punch". On a non-200 response, the JSON
 * error body is read and its "validationErrors" messages are checked. Either of two known
 * "existing future punch" messages becomes one combined result, and everything else becomes
 * "punch_error". Only the first URL given to execute is used.
 */
package fi.melvotra.ta.android.future.punch;

import android.content.Context;
import android.os.AsyncTask;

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

public class PunchSubmitTask extends AsyncTask<URL, Void, String> {

    private ApiClient networkClient;
    private SubmitResultListener listener;
    private JSONObject payload;

    PunchSubmitTask(SubmitResultListener listener, JSONObject payload, final Context context) {
        this.listener = listener;
        networkClient = ApiClient.getInstance(context);
        this.payload = payload;
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection connection = null;

        JSONArray punchArray = null;
        try {
            // A missing or non-array "futurePunches" key leaves punchArray null, which is then
            // handled as an empty payload.
            punchArray = payload.getJSONArray("futurePunches");
        } catch (JSONException jsonexcp) {
            jsonexcp.printStackTrace();
        }
        // check if the payload contains future punches
        if (punchArray != null && punchArray.length() > 0) {
            try {
                if (NetworkUtil.isNetworkConnected()) {
                    connection = networkClient.sendRequest("POST", payload, urls[0]);
                } else {
                    return "no_internet";
                }

                // if the punch was delivered to the server
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return "punch_successful";
                } else if (connection != null && connection.getErrorStream() != null) {
                    // read the error response with the validation errors
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        errorResponse.append(line);
                        errorResponse.append('\n');
                    }
                    rd.close();

                    // A body that is not a JSON object throws JSONException, which becomes
                    // "punch_error".
                    JSONObject errorObject = new JSONObject(errorResponse.toString());
                    if (errorObject.has("validationErrors")) {
                        JSONArray jsonArray = errorObject.getJSONArray("validationErrors");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String errorInfo = jsonArray.getJSONObject(i).getString("message");
                            // Both server messages are reduced to the one string that
                            // FuturePunchAdder checks for.
                            if (errorInfo.equals("Cannot punch for a day with existing future punch")
                                || errorInfo.equals("Cannot punch in past or on date with existing future punch")) {
                                return "Cannot punch for a day with existing future punch";
                            }
                        }
                    }
                } else {
                    return "punch_error";
                }
            } catch (IOException err) {
                return "no_internet";
            } catch (JSONException jsonex) {
                return "punch_error";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // This is reached when the error body has no validation message that matches either
            // known text.
            return "punch_error";
        } else {
            return "no_undelivered_punch";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the five known results reach the listener.
        switch (result) {
            case "punch_successful":
            case "punch_error":
            case "no_internet":
            case "no_undelivered_punch":
            case "Cannot punch for a day with existing future punch":
                listener.onResult(result);
                break;
        }
    }

    public interface SubmitResultListener {
        void onResult(String result);
    }
}
