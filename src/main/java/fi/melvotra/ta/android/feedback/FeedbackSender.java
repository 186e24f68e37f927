/*
 * Sends one feedback message. It picks the feedback endpoint from the current user's tenant
 * prefix, runs a FeedbackTask against it and turns the task's result string into a toast. On
 * success it also broadcasts SendFeedbackSuccessfully, but only while FeedbackActivity reports
 * itself resumed, since that activity's receiver is registered only then. Each instance carries
 * the fields for a single message and its send call.
 */
package fi.melvotra.ta.android.feedback;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;

import java.net.MalformedURLException;
import java.net.URL;

class FeedbackSender {

    private PunchStore settings;
    private Context context;
    private URL url;

    private String message;
    private String osVersion;
    private String appVersion;
    private String deviceInfo;
    private String anonymous;

    FeedbackSender(Context context, String _message, String _osVersion, String _appVersion,
            String _deviceInfo, String _anonymous) {
        this.context = context;
        settings = PunchStore.getInstance(this.context);
        message = _message;
        osVersion = _osVersion;
        appVersion = _appVersion;
        deviceInfo = _deviceInfo;
        anonymous = _anonymous;
    }

    void send() {

        // The tenant is the text before the first '#' of the stored user name, compared in lower
        // case; a name without '#' is used whole. For example, "demo-pilot#u1" gives "demo-pilot",
        // which ends with "pilot" and so selects the first host.
        String currentUserName = settings.getCurrentUserName();

        try{

            String[] userArray = currentUserName.split("#");

            // The tests run top to bottom, so a prefix that fits both lists takes the first host,
            // and every unmatched prefix falls to the last.
            if(userArray[0].toLowerCase().equals("testcompany") || userArray[0].toLowerCase().endsWith("pilot")){
                url = new URL("https://sandbox.timetracker.example/api/feedback");
            }
            else if (userArray[0].toLowerCase().equals("staging") || userArray[0].toLowerCase().endsWith("sles12-test") || userArray[0].toLowerCase().endsWith("access-control") || userArray[0].toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://preprod.timetracker.example/api/feedback");
            }
            else{
                url = new URL("https://api.timetracker.example/api/feedback");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        FeedbackTask feedbackTask = new FeedbackTask(new FeedbackTask.FeedbackResultListener() {
            @Override
            public void onResult(String result) {
                // Runs on the main thread after the task finishes, so toasts can be shown here;
                // the context is the application context handed in by the activity. A result
                // string not listed here shows nothing.
                switch (result) {
                    case "feedback_successful":

                        // resumed is read when the result arrives, not when sending started, so if
                        // the user has left the screen by then only the toast appears.
                        if (FeedbackActivity.resumed) {
                            Intent feedbackIntent = new Intent("SendFeedbackSuccessfully");
                            feedbackIntent.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(feedbackIntent);
                        }

                        Toast.makeText(context, R.string.feedback_sent_successfully,
                                Toast.LENGTH_LONG).show();
                        break;
                    case "feedback_error":
                        Toast.makeText(context, R.string.feedback_sent_failed,
                                Toast.LENGTH_LONG).show();
                        break;
                    case "no_internet":
                        Toast.makeText(context, R.string.internet_not_available,
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }, context, message, this.osVersion, this.appVersion, this.deviceInfo, this.anonymous);

        feedbackTask.execute(url);
    }
}
