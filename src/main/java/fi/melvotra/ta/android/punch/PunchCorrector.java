package fi.melvotra.ta.android.punch;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Executes asynchronous HTTP calls to insert, edit, or delete a punch record.
 *
 * Based on the action type ("POST", "PUT", or "remove" for deletion), the corresponding
 * API endpoint is called.
 *
 * Upon a successful response:
 *   - For "POST": inserts a new punch record in the local database.
 *   - For "PUT": updates the matching existing punch record.
 *   - For "remove": removes the punch record from the local database.
 *
 * After any changes, if the WorkPunch screen is active, broadcasts an intent to refresh punch data.
 */
class PunchCorrector {
    // Application context for resources, broadcasts, and DB access
    Context context;

    // The type of action to perform: "POST", "PUT", or "remove" (delete)
    private String action;

    // Server API identifier for the punch
    private String punchId;

    // Button ID
    private String buttonId;

    // Hour:minute of punch
    private String punchTime;

    // Formatted return time of punch (if any)
    private String returnTimeShortForm;

    // Return time of punch (if any)
    private String returnTime;

    // Button name of punch
    private String buttonName;

    // Updated timestamp for insert/edit operations
    private String newPunchTime;

    // Indicates if multiple punches were involved
    private String multiPunch;

    // Year-month-day of punch
    private String punchDate;

    // Optional user comment
    private String comment;

    // Database instance for CRUD operations
    private PunchStore database;

    // URL for the API call (determined when the correction is submitted)
    private URL url;

    /**
     * Constructor for initializing the PunchCorrector.
     * @param context Context for accessing resources and system services.
     * @param action Action type: "POST", "PUT", or "remove" for deletion.
     * @param punchId The unique identifier of the punch (from the server).
     * @param newPunchTime The new punch time.
     * @param returnTime Return time for the punch, if applicable.
     * @param returnTimeShortForm Formatted return time for the punch, if applicable.
     * @param buttonName The button name of the punch.
     * @param buttonId The ID of the button (from the server).
     * @param punchDate The date of the punch.
     * @param punchTime The hour and minute of the punch.
     * @param comment User comment, if any.
     * @param multiPunch Flag indicating if it's a multi-punch scenario.
     */
    PunchCorrector(Context context, String action, String punchId, String newPunchTime, String returnTime, String returnTimeShortForm, String buttonName, String buttonId,
                   String punchDate, String punchTime, String comment, String multiPunch) {
        this.context = context;
        this.action = action;
        this.punchId = punchId;
        this.newPunchTime = newPunchTime;
        this.returnTime = returnTime;
        this.returnTimeShortForm = returnTimeShortForm;
        this.buttonName = buttonName;
        this.buttonId = buttonId;
        this.punchDate = punchDate;
        this.punchTime = punchTime;
        this.comment = comment;
        this.multiPunch = multiPunch;
        // The store is taken once here, so the success callback writes to the same instance that
        // supplied the current user.
        database = PunchStore.getInstance(context);
    }

    /**
     * Initiates the punch correction (remove/edit/insert) by making an asynchronous API call.
     * Determines the correct API endpoint URL based on the company environment.
     */
    void submitCorrection() {
        // Retrieve current user and their company name
        String currentUser = database.getCurrentUserName();
        try {
            // The company is the part of the user name before the first "#"; a name with no "#"
            // yields the whole name as the company.
            String[] parts = currentUser.split("#");
            String company = parts[0];

            // Construct the punch correction API URL according to the environment and action
            if (company.toLowerCase().equals("testcompany") || company.toLowerCase().endsWith("pilot")) {
                // A removal puts the punch id in the path, while insert and edit send it in the
                // JSON body to the bare endpoint.
                if (action.equals("remove")) {
                    url = new URL("https://alpha.punchclock.example/api/punch-correction/" + punchId);
                } else {
                    url = new URL("https://alpha.punchclock.example/api/punch-correction");
                }
            } else if (company.toLowerCase().equals("staging") || company.toLowerCase().endsWith("sles12-test") ||
                    company.toLowerCase().endsWith("access-control") || company.toLowerCase().endsWith("abloystaging")) {
                if (action.equals("remove")) {
                    url = new URL("https://beta.punchclock.example/api/punch-correction/" + punchId);
                } else {
                    url = new URL("https://beta.punchclock.example/api/punch-correction");
                }
            } else {
                // Any company not matched above falls through to this host, so a new test
                // environment must be added to the checks above.
                if (action.equals("remove")) {
                    url = new URL("https://main.punchclock.example/api/punch-correction/" + punchId);
                } else {
                    url = new URL("https://main.punchclock.example/api/punch-correction");
                }
            }
        } catch (MalformedURLException e) {
            // If the URL cannot be built, url keeps its earlier value, null on a first call, and
            // the task is still executed with it.
            e.printStackTrace();
        }

        // The user is read when the correction is submitted, so the local change is stored under
        // the user who made it.
        final int currentUserId = database.getUserId(currentUser);
        // Create the AsyncTask for punch editing with a callback
        PunchEditTask editTask = new PunchEditTask(new PunchEditTask.PunchEditCallback() {
            @Override
            public void onResult(String result) {
                // Check if the editing was successful
                if ("edit_punch_successful".equals(result)) {
                    // Process the updated or removed punch based on the action
                    switch (action) {
                        // The new row is stored with status "OK" because the server has already
                        // accepted it, so it is not queued for delivery.
                        case "POST":
                            // Insert a new punch record
                            database.saveButtonClick(currentUserId, buttonName, buttonId, newPunchTime,
                                    returnTime, returnTimeShortForm, "false",
                                    punchId, "OK", punchDate, punchTime,
                                    "true", "false", comment, "false", "false", "notAvailable",
                                    "notAvailable", "false", "false");
                            break;
                        // The row is matched by punchId, the server identifier passed in at
                        // construction.
                        case "PUT":
                            // Update an existing punch record on editing
                            database.updateButtonClickRecord(currentUserId, buttonName, buttonId, newPunchTime, punchId,
                                    punchDate, punchTime, "true",
                                    "false", comment);
                            break;
                        case "remove":
                            // Remove the punch record on deletion
                            database.deleteButtonClickByUuid(currentUserId, punchId);
                            break;
                    }
                    // If the WorkPunch activity is currently active, broadcast an intent to refresh punch data
                    if (WorkPunch.resumed) {
                        Intent getPunchData = new Intent("GetPunchData");
                        getPunchData.setPackage("fi.melvotra.ta.android");
                        context.sendBroadcast(getPunchData);
                    }
                }
            }
        }, context, action, punchId, newPunchTime, buttonId, comment, multiPunch);

        // Execute the asynchronous task with the determined URL
        editTask.execute(url);
    }
}
