package app.auth;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PunchStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Sends a logout report to the server.
 */

public class LogoutReportTask extends AsyncTask <URL, Void, String>
{
    private String logoutTime, methodUsed, relatedEndpoint,logoutReason, appVersion;
    private PunchStore sessionStore;
    
    // constructor, set datas
    LogoutReportTask(Context context, String logoutTime, String methodUsed, String
            relatedEndpoint, String logoutReason, String appVersion)
    {
        this.logoutTime = logoutTime;
        this.methodUsed = methodUsed;
        this.relatedEndpoint = relatedEndpoint;
        this.logoutReason = logoutReason;
        this.appVersion = appVersion;

        sessionStore = PunchStore.getInstance(context);
    }

    /**
     * The first URL is the only one used. The result is one of three fixed strings, and network
     * failures map to "no_internet".
     */
    @Override
    protected String doInBackground(URL... url)
    {
        // get current username
        String username = sessionStore.getCurrentUserName();

        // Create JSONObject
        JSONObject logoutMobileData = new JSONObject();
        // A JSONException here is only printed, so the report is still sent with whatever fields
        // were added before the failure.
        try
        {
            logoutMobileData.put("username", username); // username
            logoutMobileData.put("logoutTime", logoutTime); // logout time
            logoutMobileData.put("methodUsed", methodUsed); // used method
            logoutMobileData.put("relatedEndpoint", relatedEndpoint); // endpoint url
            logoutMobileData.put("logoutReason", logoutReason); // logout reason
            logoutMobileData.put("appVersion", appVersion); // app version

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // start URL connection and send logoutMobileData
        HttpURLConnection connection = null;
        try
        {
            // set request method, headers
            connection = (HttpURLConnection) url[0].openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;" + "charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The fixed length must be set before getOutputStream() opens the body stream. It is
            // taken from getBytes() of the same JSON text whose bytes are written.
            connection.setFixedLengthStreamingMode(logoutMobileData.toString().getBytes().length);

            //Allow input-output
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body is written and closed before connect() and getResponseCode(), so the
            // request is complete before the status is read.
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(logoutMobileData.toString().getBytes());
            os.flush();
            os.close();
            connection.connect();

            // map the response code to a result string
            int serverResponseCode = connection.getResponseCode();
            // Only HTTP 200 is told apart; every other status gives the other result string.
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
            {
                return "LOG_OUT_REPORT_SEND_SUCCESSFUL";
            }
            else
            {
                return "LOG_OUT_REPORT_SEND_FAILED";
            }

        } catch (MalformedURLException e)
        {
            // MalformedURLException is an IOException, so both handlers report the same result.
            return "no_internet";

        } catch (IOException e)
        {
            return "no_internet";

        } finally
        {
            // disconnect
            if(connection != null)
            {
                // This runs after either return above, so the connection is released on success
                // and on failure.
                connection.disconnect();
            }
        }
    }
}
