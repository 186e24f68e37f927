/*
 * Picks a server from the signed-in user's name, asks DailySumTask for the daily sums of one or
 * more dates, and reacts to the result code that task returns, while the task itself does the
 * storing. The date string is appended as-is after the date query parameter, so several dates
 * joined with &date= go out in one request.
 */
package fi.melvotra.ta.android.dailySum;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The class which is responsible for fetching and saving daily sums.
 */
public class DailySumSync {

    private String date;
    private URL url;
    private Context context;
    private PunchStore store;

    public DailySumSync(Context context, String date) {
        this.context = context;
        this.date = date;
        store = PunchStore.getInstance(context);
    }

    public void fetch() {
        String userName = store.getCurrentUserName();

        try {
            // Only the part before the first '#' (the whole name when there is none) is lowercased
            // and matched against fixed names and endings to choose among three hosts; a name
            // matching none gets the last one.
            String[] userNameCompany = userName.split("#");
            if (userNameCompany[0].toLowerCase().equals("testcompany") || userNameCompany[0].toLowerCase().endsWith("pilot"))
                url = new URL("https://dev-server.example/api/daily-sums?date=" + date);
            else if (userNameCompany[0].toLowerCase().equals("staging") || userNameCompany[0].toLowerCase().endsWith("sles12-test") || userNameCompany[0].toLowerCase().endsWith("access-control") || userNameCompany[0].toLowerCase().endsWith("abloystaging"))
                url = new URL("https://staging-server.example/api/daily-sums?date=" + date);
            else
                url = new URL("https://live-server.example/api/daily-sums?date=" + date);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The lambda receives the task's result string once the background work ends; the codes
        // switched on here are the exact strings DailySumTask returns.
        new DailySumTask(result -> {
            switch (result) {
                case "no_data_available":
                    break;
                case "no_internet":
                    Toast errorMsg = Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG);
                    errorMsg.setGravity(Gravity.BOTTOM, 0, 140);
                    errorMsg.show();
                    break;
                // Every other code, both daily_sum_data_available and server_communication_error,
                // takes this branch.
                default:
                    if (WorkPunch.resumed) {
                        Intent balanceIntent = new Intent("GetBalanceData");
                        balanceIntent.putExtra("balance", store.getBalance(store.getCurrentUserName()));
                        // Setting the package limits delivery to receivers inside this app's
                        // package.
                        balanceIntent.setPackage("fi.melvotra.ta.android");
                        context.sendBroadcast(balanceIntent);
                    }
                    break;
            }
        }, context).execute(url);
    }
}
