/*
 * Posts one feedback message as JSON on a background thread and reports the outcome to a listener
 * on the main thread. The outcome is one of three strings: feedback_successful, feedback_error or
 * no_internet. The request body is built from the constructor's fields, the URL comes from the
 * first argument to execute, and ApiClient performs the request.
 */
package fi.melvotra.ta.android.feedback;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTask extends AsyncTask<URL, Void, String> {

    private FeedbackResultListener listener;
    private ApiClient httpClient;
    /**
     * phoneModel holds whatever device text the caller passes; FeedbackSender passes the model and
     * manufacturer.
     */
    private String message, osVersion, appVersion, phoneModel, anonymous;

    public interface FeedbackResultListener {
        void onResult(String result);
    }

    FeedbackTask(FeedbackResultListener listener, Context context, String message, String osVersion,
            String appVersion, String phoneModel, String anonymous) {
        this.listener = listener;
        this.message = message;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.phoneModel = phoneModel;
        this.anonymous = anonymous;
        httpClient = ApiClient.getInstance(context);
    }

    @Override
    protected String doInBackground(URL... urls) {
        JSONObject jsonObject = new JSONObject();
        HttpURLConnection urlConnection = null;

        try {
            jsonObject.put("message", message);
            // The app field prefixes the OS release with "Android ", so a release of "13" becomes
            // "Android 13".
            jsonObject.put("app", "Android " + osVersion);
            jsonObject.put("version", appVersion);
            jsonObject.put("phoneModel", phoneModel);
            // org.json removes the mapping when the value is null, so the body carries no
            // screenSize key.
            jsonObject.put("screenSize", null);
            jsonObject.put("anonymous", anonymous);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // No request is attempted without a connection; an IOException from the request is
            // reported the same way.
            if(!NetworkUtil.isNetworkConnected()){
                return "no_internet";
            }
            urlConnection = httpClient.sendRequest("POST", jsonObject, urls[0]);

            // Only HTTP 200 counts as success; a null connection or any other status, including
            // other 2xx codes, is reported as an error.
            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return "feedback_successful";
            } else {
                return "feedback_error";
            }

        } catch (IOException e) {
            return "no_internet";
        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Every string doInBackground returns matches a case here, so each finished run reaches
        // the listener.
        switch (result) {
            case "feedback_successful":
                listener.onResult(result);
                break;
            case "feedback_error":
                listener.onResult(result);
                break;
            case "no_internet":
                listener.onResult(result);
                break;
        }
    }
}
