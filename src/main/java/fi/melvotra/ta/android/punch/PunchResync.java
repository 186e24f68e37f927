/*
 * Asks the punch server to resync the current user's punches for one date, and shows a toast when
 * that fails. resync derives a company name from the stored user name, picks the matching server
 * URL and hands it to a ResyncPunchTask. The task's callback turns the result string into a
 * message.
 */
package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;

import java.net.MalformedURLException;
import java.net.URL;

public class PunchResync {

    /**
     * Set once by the constructor and passed unchanged to ResyncPunchTask.
     */
    private String date;

    private PunchStore dataStore;

    private URL resyncUrl;

    Context context;

    public PunchResync(final Context context, final String date) {
        this.context = context;
        this.date = date;

        dataStore = PunchStore.getInstance(context);
    }

    public void resync() {

        String currentUserName = dataStore.getCurrentUserName();

        // Get the name of the company from user name
        String[] userNameAndCompanyName = currentUserName.split("#");
        // Takes the text before the first "#"; a user name without "#" is used whole as the
        // company name.
        String companyName = userNameAndCompanyName[0];

        // Check the company name to determine customer's punch server
        try {
            // Certain exact names or suffixes, compared in lower case, select the development or
            // staging server, and any other name uses production. SettingsActivity picks its
            // privacy-policy page with the same rules.
            if (companyName.toLowerCase().equals("testcompany") || companyName.toLowerCase().endsWith("pilot")) {
                resyncUrl = new URL("https://dev-server.timeapp.example/api/re-sync");
            } else if (companyName.toLowerCase().equals("staging") || companyName.toLowerCase().endsWith("sles12-test") || companyName.toLowerCase().endsWith("access-control") ||
                    companyName.toLowerCase().endsWith("partnerstaging")) {
                resyncUrl = new URL("https://staging-server.timeapp.example/api/re-sync");
            } else {
                resyncUrl = new URL("https://server.timeapp.example/api/re-sync");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ResyncPunchTask resyncPunchTask = new ResyncPunchTask(new ResyncPunchTask.ResyncPunchCallback() {
            @Override
            public void onResult(String result) {
                // Only two results are recognised: no_internet shows the connection message and
                // resync_punch_successful shows nothing. Any other string shows the sync-failed
                // message.
                if ("no_internet".equals(result)) {
                    Toast toast = Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG);
                    // The y offset of 140 pixels lifts the toast above the bottom edge; the
                    // failure toast below uses the same placement.
                    toast.setGravity(Gravity.BOTTOM,0,140);
                    toast.show();
                } else if (result.equals("resync_punch_successful")) {
                    // a successful resync shows no message
                } else {
                    Toast toast = Toast.makeText(context, R.string.syncing_failed, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM,0,140);
                    toast.show();
                }
            }
        }, context, date);
        resyncPunchTask.execute(resyncUrl);
    }

}
