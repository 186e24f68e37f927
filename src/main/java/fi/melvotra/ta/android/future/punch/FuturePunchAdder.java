/*
 * Submits one future punch to the backend and records it locally when the server accepts it. The
 * request body is built by PunchJsonBuilder, and the host is chosen from the company part of the
 * current user name. The POST runs in a PunchSubmitTask. The result arrives on the main thread:
 * success replaces that day's local records and finishes the activity, and every other result
 * shows a toast. The context must be a FuturePunchActivity, because the success path casts it to
 * finish it.
 */
package fi.melvotra.ta.android.future.punch;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.PunchJsonBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

class FuturePunchAdder {
    private Context context;
    private PunchStore dataStore;
    private PunchJsonBuilder jsonBuilder;
    private URL url;

    FuturePunchAdder(Context context) {
        this.context = context;
        dataStore = PunchStore.getInstance(context);
        jsonBuilder = new PunchJsonBuilder(context);
    }


    /**
     * instant and returnTimestamp go into the request body. The other values are used only for the
     * local record saved after success.
     */
    void addFuturePunch(String remotePunchId, String buttonName, String buttonId, String instant, String returnTimestamp, String returnTimeShortForm, String punchDate, String punchTime) {
        String selectedUserName = dataStore.getCurrentUserName();
        JSONObject jsonBody = jsonBuilder.buildFuturePunches(remotePunchId, buttonId, instant, returnTimestamp);
        // Only the text before the first '#' selects the host; a name without '#' is used whole.
        String[] userNameParts = selectedUserName.split("#");

        try {
            // A lowercased prefix equal to "testcompany" or ending in "pilot" selects the alpha
            // host. "staging" and the suffixes listed next select the beta host, and every other
            // prefix selects the main host.
            if (userNameParts[0].toLowerCase().equals("testcompany") || userNameParts[0].toLowerCase().endsWith("pilot")) {
                url = new URL("https://alpha.backend.example/api/incoming-future-punches");
            } else if (userNameParts[0].toLowerCase().equals("staging") || userNameParts[0].toLowerCase().endsWith("sles12-test")
                    || userNameParts[0].toLowerCase().endsWith("access-control") || userNameParts[0].toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://beta.backend.example/api/incoming-future-punches");
            } else {
                url = new URL("https://main.backend.example/api/incoming-future-punches");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The lambda runs on the main thread through PunchSubmitTask.onPostExecute.
        new PunchSubmitTask(result -> {
            Toast toast;
            switch (result) {
                case "punch_successful":
                    String currentUser = dataStore.getCurrentUserName();
                    int currentUserId = dataStore.getUserId(currentUser);
                    // Existing records for that single day, with the "false" flag, are removed
                    // before the new one is saved, so the day is left with only the new entry.
                    dataStore.deleteButtonClicksInRange(currentUserId, punchDate, punchDate, "false");
                    // The record is stored under remotePunchId, which is the UUID that
                    // FuturePunchDeleter later deletes by.
                    dataStore.saveButtonClick(currentUserId, buttonName, buttonId, instant, returnTimestamp, returnTimeShortForm,
                            "false", remotePunchId, "OK", punchDate, punchTime,
                            "false", "false", "notAvailable", "false",
                            "false", "notAvailable", "notAvailable", "false",
                            "true");
                    ((FuturePunchActivity) context).finish();
                    return;

                case "Cannot punch for a day with existing future punch":
                    toast = Toast.makeText(context, R.string.future_punch_exists_for_this_day, Toast.LENGTH_LONG);
                    break;

                // internet connection not available
                case "no_internet":
                    toast = Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG);
                    break;

                // future punch save failed
                case "punch_error":
                // punch_error, "no_undelivered_punch" and any other result all show the generic
                // failure toast.
                default:
                    toast = Toast.makeText(context, R.string.future_punch_add_failed, Toast.LENGTH_LONG);
                    break;
            }
            toast.setGravity(Gravity.BOTTOM, 0, 140);
            toast.show();
        }, jsonBody, context).execute(url);
    }
}
