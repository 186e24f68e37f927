package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.work.number.punch.WorkNumberPunchFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

/**
 * Fetches punch records from the server within a specified date range.
 * <p>
 * Depending on the environment, the appropriate server URL is selected.
 * The fetched punches are then processed and stored in the local database.
 * If the user has special roles, additional actions are also triggered.
 * </p>
 */
public class PunchFetcher {
    Context context; // Application context for resources and database access.
    private String startDate; // Start date for fetching punches.

    private String endDate; // End date for fetching punches.
    private URL url; // URL for the punch fetch API.
    private PunchStore database; // Local database instance for data operations.

    /**
     * Constructor for PunchFetcher.
     * @param context Application context.
     * @param startDate Start date for fetching punches.
     * @param endDate End date for fetching punches.
     */
    public PunchFetcher(Context context, String startDate, String endDate) {
        this.context = context;
        this.startDate = startDate;
        this.endDate = endDate;
        database = PunchStore.getInstance(context);
    }

    /**
     * Retrieves the user roles permitted for the current user.
     * @return A list containing the user's roles.
     */
    private List<String> getUserRoles() {
        String currentUser = database.getCurrentUserName(); // Get current user's username.
        int currentUserId = database.getUserId(currentUser); // Get the user's ID from the database.
        return database.getUserPermissions(currentUserId).getItems();
    }

    /**
     * Fetches punches from the server.
     * <p>
     * The URL is determined by the company name (obtained from the current username).
     * After fetching the punches, additional actions may be triggered based on the
     * user's roles.
     * </p>
     */
    public void fetchPunches() {
        String currentUser = database.getCurrentUserName();
        // The device time zone is sent so the server splits days the same way the device does.
        String timeZone = TimeZone.getDefault().getID(); // Retrieve the current device time zone.
        // Determine the URL based on the current username's company name.
        try {
            // The company is the part of the user name before the first "#"; it chooses the host.
            String[] parts = currentUser.split("#");
            String company = parts[0];
            if (company.toLowerCase().equals("testcompany") || company.toLowerCase().endsWith("pilot")) {
                // Development environment.
                url = new URL("https://alpha.punchclock.example/api/punches/all" +
                        "?from=" + startDate + "&to=" + endDate + "&timeZone=" + timeZone);
            } else if (company.toLowerCase().equals("staging") || company.toLowerCase().endsWith("sles12-test") ||
                    company.toLowerCase().endsWith("access-control") || company.toLowerCase().endsWith("abloystaging")) {
                // Staging environment.
                url = new URL("https://beta.punchclock.example/api/punches/all" +
                        "?from=" + startDate + "&to=" + endDate + "&timeZone=" + timeZone);
            } else {
                // Production environment.
                url = new URL("https://main.punchclock.example/api/punches/all" +
                        "?from=" + startDate + "&to=" + endDate + "&timeZone=" + timeZone);
            }
        } catch (MalformedURLException e) {
            // If the URL cannot be built, url keeps its earlier value, null on a first call, and
            // the task still runs.
            e.printStackTrace();
        }

        // Create an asynchronous task to fetch punches and define the callback.
        PunchesFetchTask fetchTask = new PunchesFetchTask(new PunchesFetchTask.PunchesFetchCallback() {
            @Override
            public void onResult(String result) {
                // Process the result after the punch data has been fetched.
                switch (result) {
                    // The default branch covers success and every error not listed below,
                    // including server errors.
                    default:
                        List<String> roles = getUserRoles();
                        // If the user has the work number role, fetch the work number punches as well.
                        if (roles.contains("ROLE_WORK_NUMBER_PUNCH")) {
                            WorkNumberPunchFetcher workNumberPunchFetcher =
                                    new WorkNumberPunchFetcher(context, startDate, endDate);

                            workNumberPunchFetcher.fetchPunches();
                            break;
                        }
                        // If the default punch screen is active, broadcast an intent to refresh punch data.
                        if (WorkPunch.resumed) {
                            Intent getPunchData = new Intent("GetPunchData");
                            getPunchData.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(getPunchData);
                        }
                        break;
                    // An empty result still triggers a refresh, since the range was cleared
                    // locally.
                    case "no_data_available":
                        if (WorkPunch.resumed) {
                            Intent getPunchData = new Intent("GetPunchData");
                            getPunchData.setPackage("fi.melvotra.ta.android");
                            context.sendBroadcast(getPunchData);
                        }
                        break;
                    case "no_internet":
                        Toast toast = Toast.makeText(context,
                                R.string.internet_not_available, Toast.LENGTH_LONG);
                        // The toast is raised 140 pixels above the bottom edge.
                        toast.setGravity(Gravity.BOTTOM, 0, 140);
                        toast.show();
                        break;
                }
            }
        }, startDate, endDate, context);
        // Execute the task with the generated URL.
        fetchTask.execute(url);
    }
}
