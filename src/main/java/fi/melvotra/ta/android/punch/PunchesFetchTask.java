package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PunchStore;

import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes an asynchronous HTTP GET request to fetch work punches.
 * <p>
 * This task sends the request for work punches via an {@link HttpURLConnection} object
 * and parses the server's JSON response.
 * The parsed punches are then inserted into the local database.
 * </p>
 */
class PunchesFetchTask extends AsyncTask<URL, Void, String> {
    private PunchesFetchCallback callback; // Callback for passing the result.
    private String startDate; // Start date of the fetched range
    private String endDate; // End date of the fetched range
    private PunchStore database; // Database instance.
    private ApiClient apiClient;

    /**
     * Constructs a PunchesFetchTask.
     * @param callback The callback that receives the result.
     * @param startDate The start date of the range whose stored punches are replaced.
     * @param endDate The end date of the range whose stored punches are replaced.
     * @param context The application context.
     */
    PunchesFetchTask(PunchesFetchCallback callback, String startDate, String endDate, Context context) {
        this.callback = callback;
        database = PunchStore.getInstance(context);
        this.startDate = startDate;
        this.endDate = endDate;
        apiClient = ApiClient.getInstance(context);
    }

    /**
     * Executes the HTTP GET request in the background.
     * <p>
     * This method retrieves the current user, sends a GET request,
     * and processes the JSON response from the server.
     * </p>
     * @param urls The API URL.
     * @return The result string indicating success or an error type.
     */
    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection urlConnection = null;
        // Retrieve current user from the database.
        String currentUser = database.getCurrentUserName();
        int currentUserId = database.getUserId(currentUser);
        // Execute the HTTP GET request and parse the response.
        try {
            if (!NetworkUtil.isNetworkConnected()) {
                return "no_internet";
            }
            urlConnection = apiClient.sendRequest("GET", null, urls[0]);
            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Build the JSON response string.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    // Delete stored button clicks.
                    database.deleteButtonClicksInRange(currentUserId, startDate, endDate, "false");
                    // Future punches are cleared as well, whether or not they fall inside the
                    // range.
                    database.deleteFutureButtonClicks(currentUserId);
                    // Parse the server's JSON response.
                    JSONObject json = new JSONObject(builder.toString());
                    // A 200 response without "punches" is treated as a server error, after the
                    // local rows have already been deleted.
                    if (json.has("punches")) {
                        // Define date formats for database insertion.
                        SimpleDateFormat fullFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                        Date now = new Date();
                        // The query time is written in the same pattern later used for punch
                        // times, e.g. 2024-03-05T08:15:00.000+0200.
                        database.setPunchNotificationLastQueryTime(currentUserId, fullFmt.format(now));
                        database.deletePunchNotifications(currentUserId);
                        JSONArray punchDays = json.getJSONArray("punches");
                        ArrayList<String> dates = new ArrayList<>();
                        // An empty array returns "no_data_available", leaving the range empty
                        // locally.
                        if (punchDays.length() != 0) {
                            // Process punches for each day.
                            for (int i = punchDays.length(); i > 0; i--) {
                                JSONArray punchesPerDay = punchDays.getJSONObject(i - 1).getJSONArray("punches");
                                // Loop to delete duplicated buttonclicks for each different day only once
                                for (int j = punchesPerDay.length(); j > 0; j--) {
                                    String punchTimeStr = punchesPerDay.getJSONObject(j - 1).getString("punchTime");
                                    DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(punchTimeStr);
                                    // The day key is the punch time reduced to its date, e.g.
                                    // 2024-03-05T08:15:00.000+0200 becomes 2024-03-05.
                                    DateTimeFormatter dayFmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                                    String dateKey = dayFmt.print(dt);
                                    // Each day is cleared only the first time it appears, so
                                    // punches inserted earlier for that day in this run are not
                                    // removed.
                                    if (!dates.contains(dayFmt.print(dt))) {
                                        database.deleteButtonClicksInRange(currentUserId, dateKey, dateKey, "false");
                                        dates.add(dateKey);
                                    }
                                }
                                // Loop to insert punches for the current day.
                                for (int j = punchesPerDay.length(); j > 0; j--) {
                                    JSONObject punch = punchesPerDay.getJSONObject(j - 1);
                                    String punchId = punch.getString("id");
                                    String buttonId = punch.getJSONObject("button").getString("id");
                                    String buttonName = database.getAllButtonName(currentUserId, buttonId);
                                    String punchTimeStr = punch.getString("punchTime");
                                    String returnTimeStr = punch.getString("returnTime");
                                    String punchResponse = punch.getString("punchResponseMessage");
                                    String corrected = punch.getString("corrected");
                                    String generated = punch.getString("generated");
                                    String offline = punch.getString("offline");
                                    String multiPunch = punch.getString("multiPunch");
                                    String futurePunch = punch.getString("futurePunch");
                                    String comment = punch.getString("comment");
                                    // An empty comment is stored as the text "null", matching how
                                    // other absent values are stored.
                                    if (comment.equals("")) {
                                        comment = "null";
                                    }
                                    // Parse the punch time and return time.
                                    Date punchDate = new DateTime(punchTimeStr).toDate();
                                    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    SimpleDateFormat outMinutePunch = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                                    SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                    String yearMonthDayPunchTime = dateFmt.format(punchDate);
                                    String hourMinutePunchTime = timeFmt.format(punchDate);
                                    String punchTimeISO = fullFmt.format(punchDate);
                                    String returnTimeMinutePunch = "notAvailable";
                                    String returnTimeISO = "notAvailable";
                                    // The zero timestamp and the text "null" both mean no return
                                    // time, leaving "notAvailable" in both return fields.
                                    if (!returnTimeStr.equals("0001-01-01T00:00:00.000Z")
                                            && !returnTimeStr.equals("null")) {
                                        Date returnDate = new DateTime(returnTimeStr).toDate();
                                        returnTimeISO = fullFmt.format(returnDate);
                                        returnTimeMinutePunch = outMinutePunch.format(returnDate);
                                    }
                                    // Convert punch response message if needed.
                                    if (punchResponse.equals("WRONG_DRIECTION")) {
                                        punchResponse = "wrongDirection";
                                    } else {
                                        punchResponse = "OK";
                                    }
                                    // Fallback for button name if it wasn't found.
                                    if (buttonName.isEmpty() || buttonName.equals("null")) {
                                        buttonName = "notAvailable";
                                    }
                                    // Insert the parsed punch into the database.
                                    database.saveButtonClick(currentUserId, buttonName, buttonId,
                                            punchTimeISO, returnTimeISO, returnTimeMinutePunch,
                                            multiPunch, punchId, punchResponse, yearMonthDayPunchTime,
                                            hourMinutePunchTime, corrected, generated, comment,
                                            offline, "false", "notAvailable", "notAvailable", "false", futurePunch);
                                }
                            }
                        } else {
                            return "no_data_available";
                        }
                    } else {
                        return "server_communication_error";
                    }
                    // Success is returned only after every day has been inserted; a JSON error
                    // part way leaves the earlier days stored.
                    return "punch_successful";
                }
            }
        } catch (IOException exception) {
            return "no_internet";
        } catch (JSONException exception) {
            return "server_communication_error";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached for non-200 responses and when the response has no input stream.
        return "server_communication_error";
    }

    /**
     * Processes the result after the HTTP request completes.
     * Invokes the callback with the result.
     * @param result The result string.
     */
    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result);
    }

    /**
     * Callback interface for handling punches fetch results.
     */
    interface PunchesFetchCallback {
        void onResult(String result);
    }
}
