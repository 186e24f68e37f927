/*
 * Signs a user in on a background thread. It reads the organization, email, password and optional
 * code from MainActivity's static fields and posts them as a form-encoded password grant. On
 * success it stores the reply for the signed-in user. doInBackground returns either the access
 * token or one of the keywords token_error and no_internet, and onPostExecute passes that string
 * to the listener. The static fields must be set before execute, and the token URL is the first
 * argument.
 */
package fi.melvotra.ta.android.authentication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import app.database.PunchStore;

import fi.melvotra.ta.android.main.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<URL, Void, String> {

    private PunchStore sessionStorage;
    private LoginResultListener listener;
    /**
     * When true, the body also carries MainActivity.authCodeValue as the code parameter.
     */
    private boolean withCode;

    public interface LoginResultListener {
        void onResult(String result);
    }

    public LoginTask(LoginResultListener listener, Context context, boolean withCode) {

        this.listener = listener;
        this.withCode = withCode;
        sessionStorage = PunchStore.getInstance(context);

    }

    @Override
    protected String doInBackground(URL... urls) {

        // Whitespace is stripped from organization and email for the request, while the raw values
        // feed the session name, which is cleaned later. Example: organization "North Co" and
        // email "a b@x" send username NorthCo%23ab%40x and store northco#ab@x.
        String organizationRaw = MainActivity.organizationValue;
        String organization = organizationRaw.replaceAll("\\s", "");
        String usernameRaw = MainActivity.emailValue;
        String username = usernameRaw.replaceAll("\\s", "");
        String password = MainActivity.passwordValue;
        String authCode = MainActivity.authCodeValue;

        // Create request Body
        String requestBody = "", tempUsername = username, sessionUser = "";
        try {
            // URL-encoding keeps characters such as & and = in the password from splitting the
            // form body; the # joining organization and user is encoded too.
            password = URLEncoder.encode(password, "UTF-8");
            tempUsername = URLEncoder.encode(organization + "#" + username, "UTF-8");
            sessionUser = organizationRaw + "#" + usernameRaw;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (withCode) {

            // Both bodies carry the same grant type and credentials; they differ only in field
            // order and the extra code parameter.
            requestBody = "username="+tempUsername+"&password="+password+"&grant_type=password&code="+authCode;

        } else {

            requestBody = "grant_type=password&username="+tempUsername+"&password="+password;

        }
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection)urls[0].openConnection();
            String authorizationHeader = "CLIENT_ID:CLIENT_SECRET";
            // The client id:secret pair goes as HTTP Basic auth, Base64-encoded without line
            // breaks.
            String authorizationBase64 = Base64.encodeToString(authorizationHeader.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", "Basic " + authorizationBase64);
            urlConnection.setRequestMethod("POST");

            // Set other URL parameters
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Language", "en-US");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDoInput(true);
            // Output must be enabled before getOutputStream can be used to write the POST body.
            urlConnection.setDoOutput(true);

            // Send the post body
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(requestBody);
            writer.close();

            urlConnection.connect();

            StringBuilder result = new StringBuilder();
            InputStream stream;

            try {

                // getInputStream throws for HTTP error statuses, so the error stream is read
                // instead; an error body then reaches the JSON check and ends as token_error
                // rather than no_internet.
                stream = urlConnection.getInputStream();

            } catch (IOException e) {

                stream = urlConnection.getErrorStream();

            }

            // A null stream leaves the response empty, which leads to token_error below.
            if (stream != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {

                    result.append(line).append('\n');

                }
                reader.close();

            }

            String response = result.toString();

            // Get the response of the request to json object
            try {

                if (!response.isEmpty()) {

                    JSONObject jObject = new JSONObject(response);

                    if (jObject.has("access_token")) {

                        // The name is inserted and made current before its id is looked up, and
                        // the full JSON reply is then saved under that id.
                        String accessToken = jObject.getString("access_token");
                        String sessionUserBlankLess = sessionUser.replaceAll("\\s", "");
                        sessionStorage.insertName(sessionUserBlankLess.toLowerCase());
                        sessionStorage.setCurrentUserName(sessionUserBlankLess.toLowerCase());
                        String userName = sessionStorage.getCurrentUserName();
                        int id = sessionStorage.getUserId(userName);
                        sessionStorage.setAllTokenDataJson(id, response);

                        // The token itself is the result, so callers tell success from the keyword
                        // results by value.
                        return accessToken;

                    } else {

                        return "token_error";

                    }

                }

            } catch (JSONException e) { }

            // An empty body, invalid JSON and a body without access_token all end here.
            return "token_error";

        } catch (MalformedURLException e) {

            return "no_internet";

        } catch (IOException e) {

            // Any I/O failure while opening, writing or reading is reported as no_internet.
            return "no_internet";

        } finally {

            if (urlConnection != null) {

                // Runs on every path, including the early token returns.
                urlConnection.disconnect();

            }

        }

    }

    @Override
    protected void onPostExecute(String result) {

        // Runs on the main thread with the string from doInBackground.
        switch (result) {

            case "server_communication_error":
                listener.onResult("server_communication_error");
                break;

            default:
                break;

        }

        // Reached for every result, so the listener always hears back once the switch is done.
        listener.onResult(result);

    }

}
