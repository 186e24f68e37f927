/*
 * Turns the current user's stored button-click records into JSON request bodies for the punch
 * server. buildPunches and buildWorkNumberPunches both fetch the record map from the shared
 * PunchStore instance, sort its string keys numerically and read each row by fixed positions. The
 * flag at index 12 splits the rows: rows where it is not "true" become plain punches, and rows
 * where it is "true" become work-number punches. A row goes into neither list when its status at
 * index 5 is OK, wrongDirection or ERROR, or when index 16 is "true". buildFuturePunches builds a
 * one-punch body from the values it is given and does not read the store.
 */
package fi.melvotra.ta.android.punch;

import android.content.Context;

import app.database.PunchStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PunchJsonBuilder {

    /**
     * Obtained once in the constructor; both record builders read the current user and that user's
     * rows through it.
     */
    private PunchStore dataStore;

    Context context;

    public PunchJsonBuilder(Context context) {
        this.context = context;
        dataStore = PunchStore.getInstance(context);
    }

    /**
     * Wraps the four given strings as the only element of futurePunches and stamps the body with
     * the device's current time. A JSONException on either put is only printed, so the caller
     * still gets an object, possibly without that part.
     */
    public JSONObject buildFuturePunches(String id, String buttonID, String punchTime, String returnTime) {

        Date currentDate = new Date();

        JSONObject future = new JSONObject();

        JSONArray futurePunches = new JSONArray();

        // The pattern gives local time with millisecond precision and a numeric zone offset
        // without a colon, such as +0300.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(currentDate);

        JSONObject punch = new JSONObject();

        try {
            punch.put("id", id);
            punch.put("buttonId", buttonID);
            punch.put("punchTime", punchTime);
            punch.put("returnTime", returnTime);
            futurePunches.put(punch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            future.put("futurePunches", futurePunches);
            future.put("currentTime", currentTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return future;
    }

    /**
     * Package-private. Collects every pending plain punch of the logged-in user in ascending key
     * order under "punches", and the build time under "currentTime". An empty record map gives an
     * empty array plus the time.
     */
    JSONObject buildPunches() {

        Date currentDate = new Date();

        JSONObject punches = new JSONObject();

        JSONArray allPunches = new JSONArray();

        Locale locale = Locale.getDefault();
        String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", locale).format(currentDate);

        HashMap<String, List<String>> buttonData;

        String currentUserName = dataStore.getCurrentUserName();
        int userId = dataStore.getUserId(currentUserName);

        buttonData = dataStore.getButtonClickRecords(userId);

        // Keys must be numeric strings; a non-numeric key makes Integer.parseInt throw
        // NumberFormatException out of this method.
        List<String> keyList = new ArrayList<>(buttonData.keySet());

        List<Integer> convertedKeyList = new ArrayList<>();

        for (String key: keyList) {
            int intKey = Integer.parseInt(key);
            convertedKeyList.add(intKey);
        }

        // Sorting as integers keeps record order: the keys "2", "10" and "9" come out as 2, 9, 10,
        // where a string sort would give "10", "2", "9".
        Collections.sort(convertedKeyList);

        for (int key: convertedKeyList) {

            JSONObject punch = new JSONObject();

            // the row contains the status of the punch
            List<String> rowContents = new ArrayList<>(Objects.requireNonNull(buttonData.get(String.valueOf(key))));

            // Each row must hold at least 17 entries, or get throws IndexOutOfBoundsException. A
            // row is sent only when its status is none of the three listed values and the flags at
            // 12 and 16 are not "true". The opposite test on index 12 in buildWorkNumberPunches
            // keeps a row out of both lists at once.
            if (!rowContents.get(5).equals("OK") && !rowContents.get(5).equals("wrongDirection") &&
                    !rowContents.get(5).equals("ERROR") && !rowContents.get(12).equals("true") && !rowContents.get(16).equals("true")) {

                // the row contains the data that belong to the punch
                String id = rowContents.get(4);
                String buttonId = rowContents.get(1);
                String punchTime = rowContents.get(2);
                String returnTime = rowContents.get(3);
                String multiPunch = rowContents.get(11);

                try {
                    punch.put("id", id);
                    punch.put("buttonId", buttonId);
                    punch.put("punchTime", punchTime);
                    // "notAvailable" is the stored marker for a missing return time. It is sent as
                    // an empty string, so the key is always present.
                    if (!returnTime.equals("notAvailable")) {
                        punch.put("returnTime", returnTime);
                    } else {
                        punch.put("returnTime", "");
                    }
                    // Any value other than "true", including null, is sent as "false".
                    if (multiPunch != null && multiPunch.equals("true")) {
                        punch.put("multiPunch", "true");
                    } else {
                        punch.put("multiPunch", "false");
                    }
                    // Added last, so a JSONException above drops only this punch.
                    allPunches.put(punch);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        try {
            punches.put("punches", allPunches);
            punches.put("currentTime", currentTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return punches;
    }

    /**
     * Collects the logged-in user's pending work-number punches under "worknumberPunches", and the
     * work numbers of favorite-marked punches under "favoriteWorkNumbers", both in ascending key
     * order. Unlike buildPunches, it adds no currentTime.
     */
    public JSONObject buildWorkNumberPunches() {

        JSONObject allWorkNumberPunches = new JSONObject();

        JSONArray worknumberPunches = new JSONArray();

        JSONArray favoriteNumbers = new JSONArray();

        HashMap<String, List<String>> buttonData;

        String currentUserName = dataStore.getCurrentUserName();
        int userId = dataStore.getUserId(currentUserName);

        buttonData = dataStore.getButtonClickRecords(userId);

        List<String> keyList = new ArrayList<>(buttonData.keySet());

        List<Integer> convertedKeyList = new ArrayList<>();

        for (String key: keyList) {
            int intKey = Integer.parseInt(key);
            convertedKeyList.add(intKey);
        }

        Collections.sort(convertedKeyList);

        for (int key: convertedKeyList) {

            JSONObject workNumberPunch = new JSONObject();
            
            JSONObject favoriteItem = new JSONObject();

            // the row contains the status of the punch
            List<String> rowContents = new ArrayList<>(buttonData.get(String.valueOf(key)));

            // Uses the same status and index-16 filter as buildPunches, but index 12 must be
            // "true". Column 1 is sent here as the work number, where buildPunches sends it as
            // buttonId.
            if (!rowContents.get(5).equals("wrongDirection") && !rowContents.get(5).equals("ERROR") &&
                    !rowContents.get(5).equals("OK") && rowContents.get(12).equals("true") && !rowContents.get(16).equals("true")) {

                String id = rowContents.get(4);
                String workNumberName = rowContents.get(0);
                String workNumberId = rowContents.get(1);
                String punchTime = rowContents.get(2);
                String duration = rowContents.get(13);
                String amount = rowContents.get(14);
                String isFavorite = rowContents.get(15);

                try {
                    workNumberPunch.put("id", id);
                    workNumberPunch.put("punchTime", punchTime);
                    workNumberPunch.put("workNumber", workNumberId);
                    workNumberPunch.put("duration", duration);
                    workNumberPunch.put("amount", amount);

                    // A favorite entry is added once for each matching punch, so two favorite
                    // punches on the same work number give two entries.
                    if (isFavorite.equals("true")) {
                        favoriteItem.put("workNumber", workNumberId);
                        favoriteItem.put("name", workNumberName);

                        favoriteNumbers.put(favoriteItem);
                    }

                    worknumberPunches.put(workNumberPunch);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            allWorkNumberPunches.put("worknumberPunches", worknumberPunches);
            allWorkNumberPunches.put("favoriteWorkNumbers", favoriteNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return allWorkNumberPunches;
    }
}
