/*
 * Fetches the current user's balance from one of three servers and stores it under today's date.
 * fetchBalance picks the server from the user name and hands the URL to a BalanceTask, which runs
 * the request off the main thread. Its listener then parses the returned JSON and saves the
 * "balance" string in PunchStore under the user id. When WorkPunch.resumed is set, it also
 * broadcasts "GetBalanceData" within the app's package.
 */
package app.balance;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFetcher {

    private URL url;
    private Context context;
    private PunchStore store;

    public BalanceFetcher(Context context) {

        this.context = context;
        store = PunchStore.getInstance(context);

    }

    public void fetchBalance() {

        String currentUserName = store.getCurrentUserName();

        try {

            // the company part of the user name selects the server
            String companyName = currentUserName.split("#")[0];

            // Matching uses the lower-cased text before the first '#', or the whole name if there
            // is no '#'. For example, "AbcPilot#jdoe" yields "abcpilot", which ends with "pilot"
            // and selects the dev server. Names matching no rule fall through to the production
            // URL.
            if (companyName.toLowerCase().equals("testcompany") || companyName.toLowerCase().endsWith("pilot")) {
                url = new URL("https://ta-dev-server.example/api/balance");
            } else if (companyName.toLowerCase().equals("staging") || companyName.toLowerCase().endsWith("sles12-test")
                    || companyName.toLowerCase().endsWith("access-control")|| companyName.toLowerCase().endsWith("acmestaging")) {
                url = new URL("https://ta-staging-server.example/api/balance");
            } else {
                url = new URL("https://server.ta.example/api/balance");
            }

        } catch (MalformedURLException m) {
            m.printStackTrace();
        }

        new BalanceTask(new BalanceTask.BalanceListener() {
            @Override
            public void onResult(String result) {

                // The balance is stored under the user whose fetch started, even if another user
                // is current when the result arrives.
                int id = store.getUserId(currentUserName);

                // The task returns the literal "server_communication_error" on its failure paths.
                // In that case nothing is stored and nothing is broadcast.
                switch (result) {
                    case "server_communication_error":
                        break;
                    default:
                        try {

                            JSONObject jsonObject = new JSONObject(result);

                            // The day key uses the pattern yyyy-MM-dd from the device clock at the
                            // moment the result arrives, not when the fetch began.
                            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());

                            store.setDailySumsBalance(id, date, jsonObject.getString("balance"));


                        } catch (JSONException j) {
                            j.printStackTrace();
                        }



                        // A JSON error only skips the store step; the broadcast still goes out
                        // whenever WorkPunch.resumed is true.
                        if (WorkPunch.resumed) {
                            Intent intent = new Intent("GetBalanceData");
                            intent.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(intent);
                        }

                        break;

                }
            }
        }, context).execute(url);
    }
}
