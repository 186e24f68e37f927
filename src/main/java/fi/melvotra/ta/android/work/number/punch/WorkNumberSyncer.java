/*
 * Starts background senders for favorite work numbers and undelivered work number punches, and
 * handles their results on the UI thread. Both methods pick a host from the company part of the
 * current user name, store the endpoint in the shared url field and execute their task with it.
 * sendFavorites saves the posted favorites locally once the server accepts them.
 * sendUndeliveredPunches runs UndeliveredPunchSender, which builds its own WorkNumberSyncer and
 * calls sendFavorites when favorites are pending.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.PunchStore;

/**
 * Sends favorite work numbers and undelivered work number punches to the server
 *
 */
public class WorkNumberSyncer {
    private PunchStore database;
    /**
     * Overwritten by each send method before it is passed to execute.
     */
    private URL url;
    private Context context;

    public WorkNumberSyncer(Context context) {
        this.context = context;
        database = PunchStore.getInstance(context);
    }

    /**
     * Package-private; UndeliveredPunchSender calls it with an object holding a
     * "favoriteWorkNumbers" array.
     */
    void sendFavorites(final JSONObject payload) {
        String name = database.getCurrentUserName();
        try {
            // The server is chosen by the company part of the user name
            final String cName = name.split("#")[0];
            // Lowercasing and then comparing gives the same case-insensitive test that
            // WorkNumberPunchFetcher uses, so all three classes route a company to the same host.
            if (cName.toLowerCase().equals("testcompany") || cName.toLowerCase().endsWith("pilot")) {
                url = new URL("https://dev.timeapp.example/api/favorite-worknumber-punch/list");
            } else if (cName.toLowerCase().equals("staging") || cName.toLowerCase().endsWith("sles12-test") || cName.toLowerCase().endsWith("access-control") || cName.toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://staging.timeapp.example/api/favorite-worknumber-punch/list");
            } else {
                url = new URL("https://api.timeapp.example/api/favorite-worknumber-punch/list");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        FavoriteWorkNumberSender sender = new FavoriteWorkNumberSender(new FavoriteWorkNumberSender.ResultListener() {
            @Override
            public void onResult(String message) {
                // The user id is looked up when the result arrives, not when the send started.
                int id = database.getUserId(database.getCurrentUserName());
                switch (message) {
                    case "fav_work_number_send_successful":
                        try {
                            // The captured payload is read again, so only the favorites that were
                            // actually posted get stored. Each needs "workNumber" and "name"; a
                            // missing key stops the loop after the earlier entries are saved.
                            JSONArray jsonArray = payload.getJSONArray("favoriteWorkNumbers");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                database.saveFavWorkNumber(id, jsonObject.getString("workNumber"), jsonObject.getString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // When the send has no connection or fails, nothing is saved locally.
                    case "no_internet":
                        break;
                    case "fav_work_number_send_error":
                        break;
                }

            }
        }, context, payload);
        sender.execute(url);
    }

    /**
     * Sends undelivered work number punches through UndeliveredPunchSender.
     */
    public void sendUndeliveredPunches() {
        String name = database.getCurrentUserName();

        try {
            // The server is chosen by the company part of the user name
            final String cName = name.split("#")[0];
            if (cName.toLowerCase().equals("testcompany") || cName.toLowerCase().endsWith("pilot")) {
                url = new URL("https://dev.timeapp.example/api/incoming-worknumber-punch/list");
            } else if (cName.toLowerCase().equals("staging") || cName.toLowerCase().endsWith("sles12-test") || cName.toLowerCase().endsWith("access-control") || cName.toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://staging.timeapp.example/api/incoming-worknumber-punch/list");
            } else {
                url = new URL("https://api.timeapp.example/api/incoming-worknumber-punch/list");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The listener runs on the UI thread, so it can show toasts and send broadcasts directly.
        UndeliveredPunchSender sender = new UndeliveredPunchSender(new UndeliveredPunchSender.ResultListener() {
            @Override
            public void onResult(String message) {
                switch (message) {
                    case "work_number_punch_successful":
                        // The punch list is refreshed only after a successful send and only while
                        // WorkPunch.resumed is set.
                        if (WorkPunch.resumed) {
                            Intent i = new Intent("GetPunchData");
                            i.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(i);
                        }
                        break;
                    case "no_internet":
                        break;
                    // By this point the sender has already deleted the locally rejected punches,
                    // so the toast only tells the user.
                    case "WORK_NUMBER_PUNCH_EXISTS_FOR_THIS_TIME":
                        final Toast toast = Toast.makeText(context, R.string.history_work_number_punch_already_exists, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 140);
                        toast.show();
                        break;
                    // On an error the store is not changed, so the punches keep their previous
                    // status.
                    case "work_number_punch_error":
                        break;
                }
            }
        }, context);
        sender.execute(url);
    }
}
