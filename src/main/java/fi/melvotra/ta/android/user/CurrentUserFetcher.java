/*
 * Sends a GET or PUT for the current user to the dev, staging or production server, chosen from
 * the tenant prefix of the stored user name. A PUT success refreshes the button names. A GET's
 * user JSON is stored as status, real name, phone and email. The server language is then
 * reconciled with the stored one, and "GetCurrentUserDetails" is broadcast to screens whose static
 * visibility flags on OverviewActivity, WorkPunch and SettingsActivity are set. When a language
 * that was already set locally changes, button names are fetched again.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;
import android.content.Intent;

import app.buttons.ButtonNamesFetcher;
import app.database.PunchStore;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUserFetcher {

    /**
     * Set on each fetchCurrentUser call; it stays null if URL construction throws.
     */
    private URL currentUserUrl;
    /**
     * "PUT" sends the stored language to the server; UserRequestTask sends any other value as a
     * GET.
     */
    private String method;
    private Context context;
    private PunchStore settings;

    public CurrentUserFetcher(Context context, String method) {
        this.method = method;
        this.context = context;
        settings = PunchStore.getInstance(context);
    }

    public void fetchCurrentUser() {
        // The stored name must be non-null; only MalformedURLException is caught below, so a null
        // name fails at split.
        String currentUserName = settings.getCurrentUserName();
        try {
            // The text before the first '#' is the tenant key, compared in lower case. For
            // example, "Staging#anna" gives "staging" and the staging server, and "acmepilot#anna"
            // ends with "pilot" and gives the dev server. A name without '#' is used whole.
            String[] username = currentUserName.split("#");
            if (username[0].toLowerCase().equals("testcompany") || username[0].toLowerCase().endsWith("pilot") ) {
                currentUserUrl = new URL("https://dev-server.timeclock.example/api/current-user");
            } else if (username[0].toLowerCase().equals("staging") || username[0].toLowerCase().endsWith("sles12-test") ||
            username[0].toLowerCase().endsWith("access-control") || username[0].toLowerCase().endsWith("abloystaging")){
                currentUserUrl = new URL("https://staging-server.timeclock.example/api/current-user");
            } else {
                currentUserUrl = new URL("https://server.timeclock.example/api/current-user");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Called on the main thread from UserRequestTask.onPostExecute.
        UserRequestTask.ResultListener listener = new UserRequestTask.ResultListener() {

            @Override
            public void onResult(String userDetails) {

                String currentUserName = settings.getCurrentUserName();
                // The name and id are read again when the result arrives, so they reflect the user
                // who is current at that moment.
                int idByName = settings.getUserId(currentUserName);

                // UserRequestTask returns the success marker after a PUT, a user JSON string after a
                // GET, or the error marker; the error marker reaches the default branch, fails to
                // parse, and is only logged.
                switch (userDetails) {
                    case "server_communication_successful":
                        new ButtonNamesFetcher(context).fetchButtonNames();
                        break;
                    default:
                        try {
                            JSONObject jsonObject = new JSONObject(userDetails);
                            String currentStatus = jsonObject.getString("status");
                            String decodedStatus = currentStatus;
                            try {
                                // Decodes URL-style escapes using ISO-8859-1; for example "%E4"
                                // becomes "ä" and "+" becomes a space. If decoding fails, the raw
                                // status is kept.
                                decodedStatus = URLDecoder.decode(currentStatus,"iso-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            settings.setCurrentStatus(idByName, decodedStatus);
                            // The status broadcast is limited to this app's package and is sent
                            // only while the WorkPunch flag is set.
                            if (WorkPunch.resumed) {
                                Intent intent = new Intent("GetCurrentStatus");
                                intent.setPackage("fi.melvotra.ta.android");
                                context.sendBroadcast(intent);
                            }

                            // Each getString throws if its key is missing. The status is already
                            // stored by then, and the remaining fields and the language step are
                            // skipped.
                            String realName = jsonObject.getString("realName");
                            settings.setRealName(currentUserName, realName);
                            String phoneNumber = jsonObject.getString("phoneNumber");
                            settings.setPhoneNumber(currentUserName, phoneNumber);
                            String emailAddress = jsonObject.getString("email");
                            settings.setEmailAddress(currentUserName, emailAddress);

                            String currentUserLanguage = jsonObject.getString("language");
                            // The server code for Swedish is "SE", but the local code is "sv".
                            // Other server codes are used in lower case, so "FI" becomes "fi".
                            if(currentUserLanguage.equals("SE")) {
                                // "no_language_available" means no local choice yet, so the
                                // server's language is adopted without fetching button names
                                // again.
                                if (settings.getCurrentLanguage(currentUserName).equals("no_language_available")) {
                                    settings.setCurrentLanguage(currentUserName, "sv");

                                    if (OverviewActivity.isResumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (WorkPunch.resumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (SettingsActivity.isActive) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                } else {
                                    if (settings.getCurrentLanguage(currentUserName).equals("sv")) {
                                        // Leaves the switch with nothing more to do when the
                                        // stored language is already Swedish.
                                        break;
                                    }
                                    // A different stored language is overwritten by the server's,
                                    // and button names are fetched again for it.
                                    new ButtonNamesFetcher(context).fetchButtonNames();
                                    settings.setCurrentLanguage(currentUserName, "sv");
                                    if (OverviewActivity.isResumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (WorkPunch.resumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (SettingsActivity.isActive) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                }
                            } else {
                                // Same adoption rule as the Swedish branch, storing the
                                // lower-cased server code.
                                if (settings.getCurrentLanguage(currentUserName).equals("no_language_available")) {
                                    settings.setCurrentLanguage(currentUserName, currentUserLanguage.toLowerCase());
                                    if (OverviewActivity.isResumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (WorkPunch.resumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (SettingsActivity.isActive) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                } else {
                                    // The stored code is compared with the lower-cased server
                                    // code: stored "en" against server "EN" matches and stops
                                    // here.
                                    if (settings.getCurrentLanguage(currentUserName).equals(currentUserLanguage.toLowerCase())) {
                                        break;
                                    }
                                    new ButtonNamesFetcher(context).fetchButtonNames();
                                    settings.setCurrentLanguage(currentUserName, currentUserLanguage.toLowerCase());
                                    if (OverviewActivity.isResumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (WorkPunch.resumed) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                    if (SettingsActivity.isActive) {
                                        Intent intent = new Intent("GetCurrentUserDetails");
                                        intent.setPackage("fi.melvotra.ta.android");
                                        context.sendBroadcast(intent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // The task runs asynchronously, so fetchCurrentUser returns before any result. As an
        // AsyncTask it must be started from the main thread.
        UserRequestTask currentUserTask = new UserRequestTask(listener, context, method);
        currentUserTask.execute(currentUserUrl);
    }
}
