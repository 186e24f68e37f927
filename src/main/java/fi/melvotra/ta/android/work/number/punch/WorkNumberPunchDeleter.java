/*
 * Deletes one work number punch on the server and then locally. deletePunch builds the delete URL
 * from an endpoint chosen by user name plus the punch id, then runs DeletePunchTask. When the
 * main-thread callback reports success, the punch with that id is removed from the local store,
 * and if the punch screen is resumed a broadcast asks it to reload. Error results change nothing
 * locally.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;

public class WorkNumberPunchDeleter {
    Context context;
    private PunchStore dbHelper;
    private String punchId;
    private URL url;

    public WorkNumberPunchDeleter(Context context, String punchId) {
        this.context = context;
        this.punchId = punchId;
        dbHelper = PunchStore.getInstance(context);
    }

    public void deletePunch() {
            String preUrl = "https://main-server.example/api/worknumber-punch-correction/";
            String cUser = dbHelper.getCurrentUserName();
            try {
                // As in the favourites loader, the prefix before '#' chooses among three base
                // URLs, and the punch id is appended to each.
                String[] userNameParts = cUser.split("#");
                if (userNameParts[0].toLowerCase().equals("testcompany") || userNameParts[0].toLowerCase().endsWith("pilot")) {
                    url = new URL("https://dev-server.example/api/worknumber-punch-correction/" + punchId);
                } else if (userNameParts[0].toLowerCase().equals("staging") || userNameParts[0].toLowerCase().endsWith("sles12-test") || userNameParts[0].toLowerCase().endsWith("access-control") || userNameParts[0].toLowerCase().endsWith("partnerstaging")) {
                    url = new URL("https://stage-server.example/api/worknumber-punch-correction/" + punchId);
                } else {
                    url = new URL(preUrl + punchId);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            new DeletePunchTask(new DeletePunchTask.DeleteCallback() {
                @Override
                public void onResult(String result) {
                    // The user is looked up again when the result arrives, so the local delete
                    // targets whoever is current at that moment.
                    String currentUser = dbHelper.getCurrentUserName();
                    int userId = dbHelper.getUserId(currentUser);
                    if ("DELETE_WORK_NUMBER_PUNCH_SUCCESSFUL".equals(result)) {

                        dbHelper.deleteButtonClickByUuid(userId, punchId);
                        if(WorkPunch.resumed) {
                            Intent updateData = new Intent("GetPunchData");
                            // setPackage limits delivery of the reload broadcast to the app's own
                            // package.
                            updateData.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(updateData);
                        }
                    }
                }
            }, context).execute(url);
        }
}
