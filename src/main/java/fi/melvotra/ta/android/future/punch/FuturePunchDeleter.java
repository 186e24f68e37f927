/*
 * Deletes one scheduled future punch on the server by its id, then removes it locally under the
 * same UUID. The host is chosen from the company part of the current user name, using the same
 * prefix rules as FuturePunchAdder. After a successful delete, a "GetPunchData" broadcast is sent
 * if WorkPunch.resumed is set, so that screen reloads its data. Error and no-internet results
 * leave local data unchanged and show nothing.
 */
package fi.melvotra.ta.android.future.punch;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;

public class FuturePunchDeleter {
    private Context context;
    /**
     * The UUID the punch was saved under; it is both the last path segment of the URL and the key
     * for the local delete.
     */
    private String punchId;
    private URL url;
    private PunchStore dataStore;

    public FuturePunchDeleter(Context context, String punchId) {
        this.context = context;
        this.punchId = punchId;
        dataStore = PunchStore.getInstance(context);
    }

    public void deleteFuturePunch() {
        String selectedUserName = dataStore.getCurrentUserName();
        // Only the part before the first '#' decides the host.
        String[] userNameParts = selectedUserName.split("#");

        try {
            if (userNameParts[0].toLowerCase().equals("testcompany") || userNameParts[0].toLowerCase().endsWith("pilot")) {
                url = new URL("https://alpha.backend.example/api/future-punch-correction/" + punchId);
            } else if (userNameParts[0].toLowerCase().equals("staging") || userNameParts[0].toLowerCase().endsWith("sles12-test")
                    || userNameParts[0].toLowerCase().endsWith("access-control") || userNameParts[0].toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://beta.backend.example/api/future-punch-correction/" + punchId);
            } else {
                url = new URL("https://main.backend.example/api/future-punch-correction/" + punchId);
            }
        } catch (MalformedURLException murlex) {
            murlex.printStackTrace();
        }

        // The lambda runs on the main thread after the request finishes.
        new FuturePunchDeleteTask(result -> {
            String currentUser = dataStore.getCurrentUserName();
            int currentUserId = dataStore.getUserId(currentUser);

            switch (result) {
                case "DELETE_FUTURE_PUNCH_SUCCESSFUL":
                    // The local record is removed only after the server confirms the delete, so a
                    // failed request keeps the two in step.
                    dataStore.deleteButtonClickByUuid(currentUserId, punchId);

                    // The refresh broadcast is sent only while WorkPunch reports itself resumed,
                    // and it goes only to this app's package.
                    if (WorkPunch.resumed) {
                        Intent intent = new Intent("GetPunchData");
                        intent.setPackage("fi.melvotra.ta.android");
                        context.sendBroadcast(intent);
                    }
                    break;
                // future punch delete failed
                case "DELETE_FUTURE_PUNCH_ERROR":
                    break;
                // internet connection not available
                case "no_internet":
                    break;
            }
        }, context).execute(url);
    }
}
