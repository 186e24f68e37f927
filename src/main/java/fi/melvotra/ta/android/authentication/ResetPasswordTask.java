/*
 * Asks the server on a background thread to start a password reset for an email within a tenant,
 * and reports a result code to the callback. The body holds only the email and tenant identifier,
 * with no Authorization header. The HTTP status and error body are mapped to a code, which
 * onPostExecute forwards unchanged on the UI thread.
 */
package fi.melvotra.ta.android.authentication;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ResetPasswordTask extends AsyncTask<URL, Void, String> {

    private ResetPasswordCallback callback;
    private String tenantIdentifier;
    private String email;

    interface ResetPasswordCallback {
        void onResult(String result);
    }

    ResetPasswordTask(ResetPasswordCallback passedCallback, String passedTenantIdentifier, String passedEmail) {

        callback = passedCallback;
        tenantIdentifier = passedTenantIdentifier;
        email = passedEmail;
    }

    @Override
    protected String doInBackground(URL... urls) {

        // A JSONException here would leave a field out of the body while the request still goes
        // ahead.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("tenantIdentifier", tenantIdentifier);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }


        String returnValue;

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) urls[0].openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Language", "en-US");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // Encode once so the declared length matches the bytes written
            byte[] body = jsonObject.toString().getBytes("UTF-8");
            // The declared length fixes how many bytes the connection expects, so the whole body
            // array must be written before the response is read.
            urlConnection.setFixedLengthStreamingMode(body.length);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

            outputStream.write(body);
            outputStream.flush();
            outputStream.close();

            // Only status 200 counts as success; every other status is decided from the response
            // body.
            if (urlConnection.getResponseCode() == 200) {
                returnValue = "reset_password_successful";
            } else {
                try {
                    // Error statuses make getInputStream throw, so the error stream is used. If
                    // that is null too, data stays empty and the result is reset_password_error.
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
                        result.append("\n");
                    }

                    reader.close();
                    data = result.toString();
                }

                try {
                    if (data.isEmpty()) {
                        returnValue = "reset_password_error";
                    } else {
                        JSONObject outerJsonObject = new JSONObject(data);
                        // Any validationErrors key, whatever its contents, is reported as a wrong
                        // organization or email; other JSON bodies give the generic error.
                        if (outerJsonObject.has("validationErrors")) {
                            returnValue = "wrong_organization_or_email";
                        } else {
                            returnValue = "reset_password_error";
                        }
                    }
                } catch (JSONException exception) {
                    // A body that is not JSON, such as a plain-text error page, ends here as
                    // reset_password_error.
                    returnValue = "reset_password_error";
                }
            }
        } catch (MalformedURLException exception) {
            returnValue = "no_internet";
        } catch (IOException exception) {
            // Connection, write and read failures all map to no_internet, even when the device is
            // online.
            returnValue = "no_internet";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return returnValue;
    }

    @Override
    protected void onPostExecute(String actionResult) {

        // Each of the four codes doInBackground can produce has a case, so the callback is invoked
        // once per run.
        switch (actionResult) {
            case "reset_password_successful":
                callback.onResult(actionResult);
                break;
            case "reset_password_error":
                callback.onResult(actionResult);
                break;
            case "wrong_organization_or_email":
                callback.onResult(actionResult);
                break;
            case "no_internet":
                callback.onResult(actionResult);
                break;
        }
    }
}
