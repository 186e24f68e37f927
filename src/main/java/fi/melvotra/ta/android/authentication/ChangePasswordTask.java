/*
 * Runs a password change for the signed-in user on a background thread and reports the outcome as
 * a short result code. The constructor keeps the callback and both passwords and takes the shared
 * PunchStore. doInBackground reads the current user's stored token JSON, posts the old and new
 * passwords as JSON with that token as a Bearer header, and maps the HTTP status and error body to
 * a code. onPostExecute then passes that code to the callback on the UI thread.
 */
package fi.melvotra.ta.android.authentication;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PunchStore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<URL, Void, String> {

    private ChangePasswordCallback callback;
    private PunchStore session;
    private String newPassword;
    private String oldPassword;
    /**
     * Set only inside doInBackground, from the stored token JSON, and used for the Authorization
     * header of the same request.
     */
    private String accessToken;

    interface ChangePasswordCallback {
        void onResult(String result);
    }


    ChangePasswordTask(ChangePasswordCallback passedCallback,
                              Context applicationContext,
                              String passedNewPassword,
                              String passedOldPassword) {

        callback = passedCallback;
        // Store lookups happen later in doInBackground, so the user is resolved when the task runs
        // rather than when it is built.
        session = PunchStore.getInstance(applicationContext);
        newPassword = passedNewPassword;
        oldPassword = passedOldPassword;
    }
    @Override
    protected String doInBackground(URL... urls) {

        // The token is found in three steps: current user name to database id to that user's full
        // token JSON, whose access_token field is sent.
        String currentUser = session.getCurrentUserName();
        int currentDbId = session.getUserId(currentUser);
        String tokenString = session.getAllTokenDataJson(currentDbId);


        try {
            JSONObject accessTokenJsonObject = new JSONObject(tokenString);
            accessToken = accessTokenJsonObject.get("access_token").toString();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("newPassword", newPassword);
            jsonObject.put("oldPassword", oldPassword);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }


        String returnValue;

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) urls[0].openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Language", "en-US");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // Encode once so the declared length matches the bytes written
            byte[] body = jsonObject.toString().getBytes("UTF-8");
            // In fixed-length mode the connection sends a Content-Length header and streams the
            // body without buffering it, so exactly body.length bytes must be written before the
            // response is read.
            urlConnection.setFixedLengthStreamingMode(body.length);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

            outputStream.write(body);
            outputStream.flush();
            outputStream.close();

            // Asking for the response code after the output is closed completes the request. Only
            // exactly 200 counts as success; any other status, including other 2xx codes, goes on
            // to body parsing.
            if (urlConnection.getResponseCode() == 200) {
                returnValue = "change_password_successful";
            } else {
                try {
                    // For error statuses getInputStream throws IOException, so the error body is
                    // read instead. getErrorStream may return null, which leaves data empty and
                    // yields change_password_error.
                    inputStream = urlConnection.getInputStream();
                } catch (IOException exception) {
                    inputStream = urlConnection.getErrorStream();
                }

                String data = "";
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder result = new StringBuilder();
                    String nextLine;
                    while ((nextLine = reader.readLine()) != null) {
                        result.append(nextLine);
                        // A newline is added after each line; it is only whitespace to the JSON
                        // parser.
                        result.append("\n");
                    }

                    reader.close();
                    data = result.toString();
                }

                try {
                    if (data.isEmpty()) {
                        returnValue = "change_password_error";
                    } else {
                        JSONObject outerJsonObject = new JSONObject(data);
                        // An "error" field of "invalid_token" yields invalid_token so the caller
                        // can treat the session as expired; any other error value is a generic
                        // failure.
                        if (outerJsonObject.has("error")) {
                            String error = outerJsonObject.getString("error");
                            if (error.equals("invalid_token")) {
                                returnValue = "invalid_token";
                            } else {
                                returnValue = "change_password_error";
                            }
                        } else if (outerJsonObject.has("validationErrors")) {
                            // Only the first validation error is checked, and its message is
                            // compared as exact text. An empty array or a missing message makes
                            // these calls throw JSONException, which the catch below turns into
                            // change_password_error.
                            JSONArray jsonArray = outerJsonObject.getJSONArray("validationErrors");
                            String message = jsonArray.getJSONObject(0).getString("message");
                            if (message.equals("The password did not match the password policy")) {
                                returnValue = "password_policy_do_not_match";
                            } else {
                                returnValue = "password_do_not_match";
                            }
                        } else {
                            returnValue = "change_password_error";
                        }
                    }
                } catch (JSONException exception) {
                    returnValue = "change_password_error";
                }
            }
        } catch (MalformedURLException exception) {
            // Every failure to connect, write or read is reported as no_internet, even when a
            // network is present but the exchange broke off.
            returnValue = "no_internet";
        } catch (IOException exception) {
            returnValue = "no_internet";
        } finally {
            if (urlConnection != null) {
                // Runs on every path once a connection was opened, whether the request succeeded
                // or failed.
                urlConnection.disconnect();
            }
        }
        return returnValue;
    }


    @Override
    protected void onPostExecute(String actionResult) {

        // Every code doInBackground can return has a case, and each one forwards the code
        // unchanged, so the callback always gets exactly one result.
        switch (actionResult) {
            case "change_password_successful":
                callback.onResult(actionResult);
                break;
            case "change_password_error":
                callback.onResult(actionResult);
                break;
            case "password_do_not_match":
                callback.onResult(actionResult);
                break;
            case "password_policy_do_not_match":
                callback.onResult(actionResult);
                break;
            case "invalid_token":
                callback.onResult(actionResult);
                break;
            case "no_internet":
                callback.onResult(actionResult);
                break;
        }
    }
}
