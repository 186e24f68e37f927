/*
 * Fetches the current user's work number punches for a from/to range from the server. The host is
 * picked from the company part of the stored user name, and the URL is built with from and to
 * appended as query parameters. PunchListTask runs the request. Its callback shows a toast when
 * there is no connection. Otherwise, when WorkPunch.resumed is set, it broadcasts "GetPunchData"
 * inside the app package.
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

import app.database.PunchStore;

public class WorkNumberPunchFetcher {

    private URL url;
    private Context context;
    private PunchStore database;
    private String from, to;

    public WorkNumberPunchFetcher(Context context, String from, String to) {
        this.context = context;
        this.from = from;
        this.to = to;
        database = PunchStore.getInstance(context);
    }

    public void fetchPunches() {
        String name = database.getCurrentUserName();
        try {
            // The server is chosen by the company part of the user name
            String cName = name.split("#")[0];
            // Matches ignore case, so a company name ending in "Pilot" also takes this first
            // branch.
            if (cName.equalsIgnoreCase("testcompany") || cName.toLowerCase().endsWith("pilot")) {
                // from and to are appended as given, without URL encoding.
                url = new URL("https://dev.timeapp.example/api/worknumber/punches" + "?from=" + from + "&to=" + to);
            } else if (cName.equalsIgnoreCase("staging") || cName.toLowerCase().endsWith("sles12-test") || cName.toLowerCase().endsWith("access-control") || cName.toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://staging.timeapp.example/api/worknumber/punches" + "?from=" + from + "&to=" + to);
            } else {
                url = new URL("https://api.timeapp.example/api/worknumber/punches" + "?from=" + from + "&to=" + to);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        PunchListTask fetcherTask = new PunchListTask(new PunchListTask.ListCallback() {
            @Override
            public void onResult(String message) {
                // Only "no_internet" gets user feedback.
                if ("no_internet".equals(message)) {
                    final Toast toast = Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 140);
                    toast.show();
                } else {
                    // Any other result triggers the refresh broadcast, including failures. It is
                    // sent only while WorkPunch.resumed is true.
                    if (WorkPunch.resumed) {
                        Intent i = new Intent("GetPunchData");
                        i.setPackage("fi.melvotra.ta.android");
                        context.sendBroadcast(i);
                    }
                }
            }
        }, from, to, context);
        fetcherTask.execute(url);
    }
}
