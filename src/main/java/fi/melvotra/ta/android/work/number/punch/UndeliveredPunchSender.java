/*
 * Collects pending work number punches from the local store through PunchJsonBuilder, posts them
 * in one request, and updates the store based on the response. Favorite work numbers found in the
 * same build are handed to WorkNumberSyncer.sendFavorites before the punches are sent, whatever
 * happens to the punches. On HTTP 200 every sent punch is marked in the store. On HTTP 400 the
 * server's validation errors are matched to sent punches by punch time, and the matching punches
 * are deleted locally. The result key goes to the listener through onPostExecute.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.PunchStore;
import app.auth.ApiClient;
import fi.melvotra.ta.android.punch.PunchJsonBuilder;
import fi.melvotra.ta.android.util.NetworkUtil;

/**
 * Handles JSON pack generation to send undelivered data from database to server
 *
 */
public class UndeliveredPunchSender extends AsyncTask<URL, Void, String> {
    private PunchStore database;
    private ApiClient apiClient;
    private ResultListener listener;
    private PunchJsonBuilder punchSource;
    /**
     * Posts favorites through a separate request with its own listener.
     */
    private WorkNumberSyncer favoriteSyncer;

    UndeliveredPunchSender(ResultListener listener, Context context) {
        punchSource = new PunchJsonBuilder(context);
        this.listener = listener;
        favoriteSyncer = new WorkNumberSyncer(context);
        database = PunchStore.getInstance(context);
        apiClient = ApiClient.getInstance(context);
    }

    public interface ResultListener {
        void onResult(String message);
    }

    @Override
    protected String doInBackground(URL... urls) {

        String name = database.getCurrentUserName();
        // The same user id is used for both the status update and the deletion below.
        int id = database.getUserId(name);
        JSONObject jsonObject = new JSONObject();
        HttpURLConnection httpURLConnection = null;
        JSONArray jsonArray = null;

        try {
            JSONObject built = punchSource.buildWorkNumberPunches();
            // jsonArray is assigned before the favorites lookup, so a missing favorites array
            // still leaves the punches ready to send. A missing punch array leaves jsonArray null.
            jsonArray = built.getJSONArray("worknumberPunches");
            jsonObject.put("worknumberPunches", jsonArray);
            JSONArray favorites = built.getJSONArray("favoriteWorkNumbers");
            // Favorites are sent only when at least one exists.
            if (null != favorites && favorites.length() > 0) {
                JSONObject favObj = new JSONObject();
                favObj.put("favoriteWorkNumbers", favorites);
                favoriteSyncer.sendFavorites(favObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returning here skips the network entirely. onPostExecute does not forward
        // "no_undelivered_punch", so the listener is not called.
        if (jsonArray == null || jsonArray.length() <= 0) {
            return "no_undelivered_punch";
        }

        try {

            if (NetworkUtil.isNetworkConnected()) {
                httpURLConnection = apiClient.sendRequest("POST", jsonObject, urls[0]);
                if (null != httpURLConnection && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject punch = jsonArray.getJSONObject(i);
                            // Each punch is updated by its "id" string. If a punch lacks "id", the
                            // loop stops there, yet success is still returned.
                            database.updateButtonClickStatus(id, punch.getString("id"), "OK", "false");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return "work_number_punch_successful";
                } else if (null != httpURLConnection && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    if (httpURLConnection.getErrorStream() != null) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                        rd.close();
                        JSONObject json = new JSONObject(result.toString());
                        JSONArray validationErrors = json.getJSONArray("validationErrors");
                        // Pattern with milliseconds and a numeric zone offset. It must match the
                        // format of the sent "punchTime" strings, or no rejected value will ever
                        // compare equal.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                        for (int i = 0; i < validationErrors.length(); i++) {
                            // Every error is compared with every sent punch, so the work grows as
                            // errors times punches.
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject error = validationErrors.getJSONObject(i);
                                JSONObject sentPunch = jsonArray.getJSONObject(j);
                                DateTime resultDate = formatter.parseDateTime(error.getString("rejectedValue"));
                                // The rejected value is parsed and printed back with the same
                                // formatter. This gives it a canonical form, so plain string
                                // equality against punchTime can be used.
                                String rejectedDate = formatter.print(resultDate);

                                if (rejectedDate.equals(sentPunch.getString("punchTime"))) {

                                    // A punch whose time the server rejected is removed locally,
                                    // so it is not sent again.
                                    database.deleteButtonClickByUuid(id, sentPunch.getString("id"));
                                }
                            }
                        }
                        // Returned whenever the error body parses, even if no sent punch matched.
                        return "WORK_NUMBER_PUNCH_EXISTS_FOR_THIS_TIME";
                    } else {
                        return "work_number_punch_error";
                    }

                } else {
                    return "work_number_punch_error";
                }
            } else {
                return "no_internet";
            }

        } catch (MalformedURLException e) {
            // A malformed URL and other I/O failures both map to "no_internet".
            return "no_internet";
        } catch (IOException e) {
            return "no_internet";
        } catch (JSONException | IllegalArgumentException e) {
            // Covers an unparsable 400 body, a missing "validationErrors" array or a rejected
            // value that is not a punch time.
            return "work_number_punch_error";
        } finally {
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {

        // "no_undelivered_punch" is left out on purpose, so an empty send stays silent.
        switch (s) {
            case "work_number_punch_successful":
            case "WORK_NUMBER_PUNCH_EXISTS_FOR_THIS_TIME":
            case "no_internet":
            case "work_number_punch_error":
                listener.onResult(s);
                break;
        }
    }
}
