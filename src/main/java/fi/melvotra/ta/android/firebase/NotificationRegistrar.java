/*
 * Registers or removes this device's push registration id with the server for the current user's
 * tenant. The tenant prefix of the stored user name selects one of three hosts, by the same tests
 * as FeedbackSender. The action "remove" puts the registration id and the ANDROID key type in the
 * query string; every other action uses the bare notification path. A NotificationKeyTask then
 * runs against that URL with the id and action, and its result is not used.
 */
package fi.melvotra.ta.android.firebase;

import android.content.Context;

import app.database.PunchStore;

import java.net.MalformedURLException;
import java.net.URL;

public class NotificationRegistrar {

    private PunchStore settings;
    private Context context;
    private URL url;
    private String registrationId;
    private String action;

    public NotificationRegistrar(Context context, String registrationId, String action) {
        this.context = context;
        this.registrationId = registrationId;
        this.action = action;
        this.settings = PunchStore.getInstance(this.context);
    }

    public void sendRegistration() {

        String userName = settings.getCurrentUserName();

        try{

            // The prefix is the text before the first '#', lower-cased, and the tests run top to
            // bottom; for example, "north-pilot#u2" ends with "pilot" and takes the first host.
            String[] userArray = userName.split("#");

            if(userArray[0].toLowerCase().equals("testcompany") || userArray[0].toLowerCase().endsWith("pilot")){

                // The comparison is case-sensitive, so "Remove" would take the bare path.
                if(this.action.equals("remove")){
                    url = new URL("https://sandbox.timetracker.example/api/notification?registrationId=" + registrationId + "&notificationKeyType=ANDROID");
                }
                else{
                    url = new URL("https://sandbox.timetracker.example/api/notification");
                }
            }
            else if (userArray[0].toLowerCase().equals("staging") || userArray[0].toLowerCase().endsWith("sles12-test") || userArray[0].toLowerCase().endsWith("access-control") || userArray[0].toLowerCase().endsWith("abloystaging")) {

                if(this.action.equals("remove")){
                    url = new URL("https://preprod.timetracker.example/api/notification?registrationId=" + registrationId + "&notificationKeyType=ANDROID");
                }
                else{
                    url = new URL("https://preprod.timetracker.example/api/notification");
                }
            }
            else{
                if(this.action.equals("remove")){
                    url = new URL("https://api.timetracker.example/api/notification?registrationId=" + registrationId + "&notificationKeyType=ANDROID");
                }
                else{
                    url = new URL("https://api.timetracker.example/api/notification");
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The listener is empty, so this class keeps no record of whether the call succeeded.
        NotificationKeyTask notificationKeyTask = new NotificationKeyTask(new NotificationKeyTask.NotificationResultListener() {
            @Override
            public void onResult(String result) {
            }
        },
        context, registrationId, this.action);

        notificationKeyTask.execute(url);
    }
}
