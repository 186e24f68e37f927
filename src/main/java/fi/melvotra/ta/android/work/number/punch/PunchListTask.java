/*
 * Refreshes the locally stored work number punches for a date range from the server.
 * doInBackground looks up the current user and GETs the URL. If the response holds a non-empty
 * workNumberPunches array of groups, it calls the store's range delete for from to to and then
 * saves every punch in the response. The outcome is reduced to a status string, and onPostExecute
 * passes it to the callback on the main thread.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.PunchStore;
import app.auth.ApiClient;
import fi.melvotra.ta.android.util.NetworkUtil;

public class PunchListTask extends AsyncTask<URL, Void, String> {
    private ListCallback callback;
    private PunchStore dbHelper;
    private String from;
    private String to;
    private ApiClient httpClient;

    interface ListCallback {
        void onResult(String result);
    }

    PunchListTask(ListCallback callback, String from, String to, Context ctx) {
        this.callback = callback;
        this.dbHelper = PunchStore.getInstance(ctx);
        this.from = from;
        this.to = to;
        this.httpClient = ApiClient.getInstance(ctx);
    }

    @Override
    protected String doInBackground(URL... urls) {
        // The user is resolved once, on the background thread, and every saved punch is tagged
        // with this id.
        String cUser = dbHelper.getCurrentUserName();
        int userId = dbHelper.getUserId(cUser);
        HttpURLConnection urlConnection = null;
        String resultMess;
        try {

            // Being offline is reported as no_internet before any request is made, the same string
            // an IOException produces below.
            if (!NetworkUtil.isNetworkConnected()) {
                resultMess = "no_internet";
                return resultMess;
            }
            urlConnection = httpClient.sendRequest("GET", null, urls[0]);

            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    urlConnection.getInputStream() != null) {

                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

                StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                br.close();
                JSONObject object = new JSONObject(buffer.toString());
                // A 200 reply without workNumberPunches falls through to
                // server_communication_error.
                if (object.has("workNumberPunches")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                    JSONArray array = object.getJSONArray("workNumberPunches");
                    // Stored punches are cleared only when the reply has at least one group, so an
                    // empty reply returns no_data_available and keeps the local data.
                    if (array.length() != 0) {
                        dbHelper.deleteButtonClicksInRange(userId, from, to, "true");
                    } else {
                        resultMess = "no_data_available";
                        return resultMess;
                    }

                    // Groups, and the punches within each group, are walked from last to first.
                    // With 3 groups the indices read are 2, 1, 0, so rows are saved in reverse of
                    // the server's order.
                    for (int i = array.length(); i > 0; i-- )
                    {
                        JSONObject group = array.getJSONObject(i - 1);
                        JSONArray data = group.getJSONArray("workNumberPunches");
                        for (int j = data.length(); j > 0; j-- )
                        {
                            JSONObject punch = data.getJSONObject(j - 1);
                             String id = punch.getString("id");
                             String workNumber = punch.getString("workNumber");
                             String name = punch.getString("name");
                             String timestamp = punch.getString("punchTime");
                             String duration = punch.getString("duration");
                             String quantity = punch.getString("amount");
                             // Joda parses the server timestamp with its offset. The date is then
                             // formatted in the device's default time zone: as the date text, as
                             // the HH:mm time text, and as qtimestamp in the full pattern with a
                             // numeric zone.
                             Date date = new DateTime(timestamp).toDate();


                             SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                             SimpleDateFormat fTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                             String datetext = fDate.format(date);
                             String timetext = fTime.format(date);
                             String qtimestamp = format.format(date);
                             //if name is empty, set not available
                             if (name.isEmpty()) {
                                 name = "notAvailable";
                             }
                            // The row keeps the server id and the duration and amount strings
                            // exactly as received, with fixed values for the other columns.
                            dbHelper.saveButtonClick(userId, name, workNumber, qtimestamp, "notAvailable", "notAvailable", "false", id, "OK", datetext, timetext, "false", "false", "null", "false", "true", duration, quantity, "false", "false");
                        }
                    }
                    resultMess = "work_number_punch_list_retrieve_successfully";
                    return resultMess;
                }
            }

            resultMess = "server_communication_error";
            return resultMess;

        } catch (IOException e) {
            resultMess = "no_internet";
            return resultMess;
        } catch (JSONException e) {
            resultMess = "server_communication_error";
            return resultMess;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Every status, including the success string, reaches the callback unchanged.
        switch(result)
        {
            case "no_data_available":
            case "server_communication_error":
            case "no_internet":
            default:
                callback.onResult(result);
                break;
        }
    }
}
