/*
 * Asks the server on a background thread whether multi-factor authentication is enabled. It first
 * checks connectivity, then sends a GET to the given URL and reads the body from the normal or
 * error stream. On success it stores the mfaEnabled value in the static MainActivity.mfaEnabled
 * field, and the callback receives only a status code. The caller reads the flag itself from
 * MainActivity.
 */
package fi.melvotra.ta.android.authentication;

import android.os.AsyncTask;

import fi.melvotra.ta.android.main.MainActivity;
import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MfaStatusTask extends AsyncTask<URL, Void, String> {

    private MfaStatusCallback callback;

    public interface MfaStatusCallback {
        void onResult(String result);
    }

    public MfaStatusTask(MfaStatusCallback passedCallback) {
        callback = passedCallback;
    }


    @Override
    protected String doInBackground(URL... urls) {

        String returnValue;

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {

            // Returning here still runs the finally block, but urlConnection is still null there,
            // so nothing is disconnected.
            if (!NetworkUtil.isNetworkConnected()) {
                return "no_internet";
            }

            urlConnection = (HttpURLConnection) urls[0].openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Language", "en-US");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            try {
                // The body is read before the status is checked, so both a 200 body and an error
                // body end up in data.
                inputStream = urlConnection.getInputStream();
            } catch (IOException exception) {
                inputStream = urlConnection.getErrorStream();
            }
            String data = "";
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder result = new StringBuilder();
                String nextLine = null;

                while ((nextLine = reader.readLine()) != null) {
                    result.append(nextLine);
                    result.append("\n");
                }

                reader.close();
                data = result.toString();
            }

            // A 200 body must be JSON with an mfaEnabled field. Bad JSON or a missing key throws
            // JSONException, which the outer catch turns into MFA_GET_STATUS_ERROR, and the static
            // field is left unchanged.
            if (urlConnection.getResponseCode() == 200) {

                JSONObject jsonObject = new JSONObject(data);
                String mfaEnabled = jsonObject.getString("mfaEnabled");
                MainActivity.mfaEnabled = mfaEnabled;
                returnValue = "MFA_GET_STATUS_SUCCESSFUL";
            } else {

                try {
                    if (data.isEmpty()) {
                        returnValue = "MFA_GET_STATUS_ERROR";
                    } else {
                        JSONObject jsonObject = new JSONObject(data);
                        // Both branches give the same code, so any non-200 response ends as
                        // MFA_GET_STATUS_ERROR whatever its body holds.
                        if (jsonObject.has("validationErrors")) {
                            returnValue = "MFA_GET_STATUS_ERROR";
                        } else {
                            returnValue = "MFA_GET_STATUS_ERROR";
                        }
                    }

                } catch (JSONException exception) {
                    returnValue = "MFA_GET_STATUS_ERROR";
                }
            }
        } catch (MalformedURLException exception)
        {
            returnValue = "no_internet";
        } catch (IOException exception)
        {
            returnValue = "no_internet";
        } catch (JSONException exception)
        {
            exception.printStackTrace();
            returnValue = "MFA_GET_STATUS_ERROR";
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        return returnValue;
    }


    @Override
    protected void onPostExecute(String actionResult)
    {
        // All three codes doInBackground can return are forwarded unchanged, so each run invokes
        // the callback once.
        switch (actionResult)
        {
            case "MFA_GET_STATUS_SUCCESSFUL":
                callback.onResult(actionResult);
                break;
            case "MFA_GET_STATUS_ERROR":
                callback.onResult(actionResult);
                break;
            case "no_internet":
                callback.onResult(actionResult);
                break;
        }
    }
}
