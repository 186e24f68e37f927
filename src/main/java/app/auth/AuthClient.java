package app.auth;

import android.content.Context;
import android.content.Intent;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import fi.melvotra.ta.android.main.MainActivity;

import app.database.PunchStore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The connection class for the Api and Server requests,
 *  For the request send, app use this class,
 */

class AuthClient
{
    private Context context;
    private PunchStore sessionStore;
    // Holder of last endpoint connection. It need for logout report to know what are we doing before logout
    private String lastEndpoint;

    /**
     * The store is looked up once here and shared by token reads, refreshes and logout.
     */
    AuthClient(Context context)
    {
        this.context = context;
        sessionStore = PunchStore.getInstance(context);
    }

    /**
     * If application fail to refresh access token, this method logout user safely
     */
    private void redirectToLogin()
    {
        //redirect to login page, this occurs when refreshAccessToken() fails
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // update db for next start, user has to login manually
        String session = sessionStore.getCurrentUserName();
        // Logging out marks the current user as not logged in, so the next start asks for a manual
        // login.
        int userId = sessionStore.getUserId(session);
        sessionStore.setLoginState(userId, "false");
    }

    // refresh the access token
    public void refreshAccessToken()
    {
        final OkHttpClient client = new OkHttpClient.Builder().build();
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
        // determine which company
        String session = sessionStore.getCurrentUserName();
        int userId = sessionStore.getUserId(session);
        String access_token_object = sessionStore.getAllTokenDataJson(userId);
        // If the stored token is not JSON or has no refresh_token, this stays null and the form
        // body carries the text "null".
        String refresh_token = null;

        // get refresh token
        try
        {
            JSONObject tempObject = new JSONObject(access_token_object);
            refresh_token = tempObject.get("refresh_token").toString();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        String postBody = "grant_type=refresh_token&client_id=YOUR_CLIENT_ID&refresh_token=" + refresh_token;
        String url = null;
        URL urlReport = null;
        String _postBody;
        // Only the part before the first '#' picks the environment. A name with no '#' is used
        // whole.
        String[] tokens = session.split("#");

        // dev environment for testcompany and 'pilot' companies
        if(tokens[0].toLowerCase().equals("testcompany")
                || tokens[0].toLowerCase().endsWith("pilot"))
        {
            url = "https://dev-auth.example/uaa/oauth/token";
            try
            {
                urlReport = new URL("https://dev-server.example/api/mobile-error/logout");
            }catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

        // staging environment
        }else if(tokens[0].toLowerCase().equals("staging")
                || tokens[0].toLowerCase().endsWith("sles12-test")
                || tokens[0].toLowerCase().endsWith("access-control")
                || tokens[0].toLowerCase().endsWith("partnerstaging"))
        {
            url = "https://staging-auth.example/uaa/oauth/token";
            try
            {
                urlReport = new URL("https://staging-server.example/api/mobile-error/logout");
            }catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

        // production environment
        }else
        {
            url = "https://auth.example/uaa/oauth/token";
            try
            {
                urlReport = new URL("https://server.example/api/mobile-error/logout");
            }catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }


        _postBody = postBody;

        Request request = new Request.Builder()
                .header("Authorization", Credentials.basic("YOUR_CLIENT_ID","YOUR_CLIENT_SECRET"))
                .url(url)
                .header("Content-Language", "en-US")
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .post(RequestBody.create(mediaType, _postBody))
                .build();


        try
        {
            // An IOException here is only printed, so the stored token is kept and the user stays
            // logged in.
            Response response = client.newCall(request).execute();

            if(response != null)
            {
                // Any status other than 200 logs the user out, not only an auth error.
                if(response.code() != 200)
                {
                    //redirect to login page
                    redirectToLogin();
                    // send error report, without the refresh token
                    final String message = _postBody.replace("refresh_token=" + refresh_token, "refresh_token=***");
                    // The pattern gives local time with milliseconds and a numeric offset, such as
                    // "...T14:05:09.123+0200".
                    String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date());
                    new LogoutReportTask(context, date, "Automatic logout",
                            lastEndpoint, "Failed to get new Access Token by using refresh token. " +
                            " Post param : " + message, "2.68").execute(urlReport);
                }else
                {
                    // Content-Type
                    JSONObject jsonRESULTS;
                    try
                    {
                        // A body that is not JSON, or JSON without access_token, leaves the stored
                        // token unchanged.
                        jsonRESULTS = new JSONObject(response.body().string());
                        // update token
                        if(jsonRESULTS.has("access_token"))
                        {
                            sessionStore.setAllTokenDataJson(userId, String.valueOf(jsonRESULTS));
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The body is closed on both the success and the failure path.
                response.body().close();
            }

        } catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    // Clears the client's state, the endpoint kept for the logout report
    public void reset()
    {
        lastEndpoint = null;
    }

    // Senders *********************************************************************************************************
    public HttpURLConnection sendRequest(String method, JSONObject object, URL... urls)
    {
        HttpURLConnection urlConnection = null;

        // send request
        try
        {
            // get session
            String session = sessionStore.getCurrentUserName();
            // get user id
            int userId = sessionStore.getUserId(session);
            // get access token json object
            String access_token_object = sessionStore.getAllTokenDataJson(userId);
            // the stored value is used as is when it is not a json object
            String access_token = access_token_object;
            // A stored value that is not JSON is sent as the bearer token unchanged.
            try
            {
                //get access token
                JSONObject tempObject = new JSONObject(access_token_object);
                access_token = tempObject.get("access_token").toString();

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Only the first URL is used.
            urlConnection = (HttpURLConnection) urls[0].openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + access_token);
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json;" + "charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Language", "en-US");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDoInput(true);

            // send json content for POST and PUT, and for DELETE when json data exists
            if(method.equals("POST") || method.equals("PUT") || method.equals("DELETE") && (null != object))
            {
                urlConnection.setDoOutput(true);
                OutputStreamWriter output = new OutputStreamWriter(urlConnection.getOutputStream());
                output.write(String.valueOf(object));
                output.close();
            }

            urlConnection.connect();
            // if the response code is 401, most likely the access token is expired
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // This is kept so that a logout report after a failed refresh names the request
                // that got the 401.
                lastEndpoint = urls[0].toString();
                // refresh token
                refreshAccessToken();
            }

        }catch(IOException e)
        {
            return null;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return urlConnection;
    }
}
