/*
 * Chooses the /uaa/me endpoint on the dev, staging or production auth host from the tenant prefix
 * of the stored user name and runs AuthoritiesTask, which refreshes the stored permissions.
 * Whatever the task returns, the listener broadcasts "GetNewUserPermission" to this app's package
 * while WorkPunch is resumed, so the broadcast is sent even when the fetch failed and nothing was
 * stored.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;
import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;

public class UserPermissionFetcher {

    private URL userPermissionUrl;
    private Context context;
    private PunchStore settings;

    public UserPermissionFetcher(Context context) {
        this.context = context;
        settings = PunchStore.getInstance(context);

    }

    public void fetchPermissions() {
        String currentUserName = settings.getCurrentUserName();
        try {
            // Example: "TestCompany#anna" lower-cases to "testcompany" and selects the dev host; a
            // name without '#' is matched whole.
            String[] username = currentUserName.split("#");
            if (username[0].toLowerCase().equals("testcompany") || username[0].toLowerCase().endsWith("pilot")) {
                userPermissionUrl = new URL("https://dev-auth.timeclock.example/uaa/me");
            } else if (username[0].toLowerCase().equals("staging") || username[0].toLowerCase().endsWith("sles12-test") ||
                    username[0].toLowerCase().endsWith("access-control") || username[0].toLowerCase().endsWith("abloystaging")) {
                userPermissionUrl = new URL("https://staging-auth.timeclock.example/uaa/me");
            } else {
                userPermissionUrl = new URL("https://auth.timeclock.example/uaa/me");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        AuthoritiesTask.ResultListener listener = new AuthoritiesTask.ResultListener() {

            @Override
            public void onResult(String userPermissions) {
                // The single default branch treats success JSON and the error marker alike.
                switch (userPermissions) {
                    default:
                        if (WorkPunch.resumed) {
                            Intent intent = new Intent("GetNewUserPermission");
                            intent.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(intent);
                        }
                        break;
                }
            }
        };
        AuthoritiesTask authorities = new AuthoritiesTask(listener,context);
        authorities.execute(userPermissionUrl);
    }
}
