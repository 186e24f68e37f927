/*
 * Shows a full-screen popup listing a user's logged and favourite punch buttons, and records a
 * punch when a return-time broadcast arrives. show() builds the popup, fills both lists in numeric
 * key order and registers one receiver for the "GetReturnTime" and "cancelThePunch" actions;
 * dismissing the popup unregisters it. Tapping a list item passes its details to NewPunchActivity.
 * A "GetReturnTime" broadcast saves a button click through PunchStore, reloads the punch list for
 * the selected type and date, starts a sync of undelivered punches and closes the popup. The
 * sync's result then marks each record not already OK, wrongDirection or ERROR as OK or notOK and
 * redraws the list.
 */
package app.buttons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.PopupButtonAdapter;
import app.adapters.PunchListAdapter;
import app.adapters.PunchTypeListAdapter;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.NewPunchActivity;
import fi.melvotra.ta.android.punch.UndeliveredPunchSyncTask;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.util.NonScrollableList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReturnTimePopup {
    private TextView statusView;
    private int userId;
    private Context context;
    private NonScrollableList punchList;
    private PunchStore punchStore;
    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat dateFormat, timeFormat;
    /**
     * Starts as an empty map so the click handlers can walk its keys even when the user has no
     * favourite buttons and show() never replaces it.
     */
    private HashMap<String, List<String>> favouriteEntries = new HashMap<>();
    /**
     * Stays null until show() finds at least one logged button; the log list only gets an adapter,
     * and so clickable rows, in that case.
     */
    private HashMap<String, List<String>> logEntries;
    private WorkPunch workPunch;
    private List<String> currentPunches = new ArrayList<>();
    /**
     * Flag and comment defaults passed into every saved button click; show() sets them to "false"
     * and "notAvailable".
     */
    private String editStatus, generatedStatus, offlineStatus, comment;
    public ReturnTimePopup(Context context) {
        this.context = context;
        this.punchStore = PunchStore.getInstance(context);
        workPunch = new WorkPunch();
    }

    /**
     * Static, so dismissPopup() closes whichever popup was shown last, from any instance.
     */
    private static PopupWindow popup;

    /**
     * One receiver serves both registered actions and is unregistered when the popup is dismissed.
     */
    private BroadcastReceiver returnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into "null", so the string switch below does not
            // throw and simply matches no case.
            String action = String.valueOf(intent.getAction());
            switch (action) {
                case "GetReturnTime":
                    String returnTime = intent.getStringExtra("returnTime");
                    String returnTimeShortForm = intent.getStringExtra("returnTimeShortForm");
                    String multiPunchStatus = intent.getStringExtra("multiPunchStatus");
                    String currentUserName = punchStore.getCurrentUserName();
                    int currentUserId = punchStore.getUserId(currentUserName);

                    // Index 0 of the details list is used as the button name and index 1 as the
                    // work number.
                    Bundle bundle = intent.getExtras();
                    List<String> result = new ArrayList<>();
                    if (bundle != null)
                        result = bundle.getStringArrayList("PUNCH_DETAILS_FROM_NEW_PUNCH_ACTIVITY");

                    Date date = new Date();
                    String systemDate = timestampFormat.format(date);
                    String formattedDate = dateFormat.format(date);
                    String formattedTime = timeFormat.format(date);
                    String workNumber = result.get(1);
                    String uuid = java.util.UUID.randomUUID().toString();
                    String buttonName = result.get(0);

                    // A return time of "skip" saves the punch with "notAvailable" in both
                    // return-time fields instead of the received values.
                    if (!returnTime.equals("skip"))  {
                        punchStore.saveButtonClick(currentUserId, buttonName, workNumber, systemDate, returnTime,
                                returnTimeShortForm, multiPunchStatus, uuid, "noStatus", formattedDate, formattedTime, editStatus, generatedStatus, comment, offlineStatus,"false", "notAvailable", "notAvailable","false", "false");
                    } else {
                        punchStore.saveButtonClick(currentUserId, buttonName, workNumber, systemDate, "notAvailable",
                                "notAvailable", multiPunchStatus, uuid, "noStatus", formattedDate, formattedTime, editStatus, generatedStatus, comment, offlineStatus, "false", "notAvailable", "notAvailable","false", "false");
                    }
                    // Passing false takes the reload path: the popup is closed rather than another
                    // NewPunchActivity being started.
                    showPunchList(context, false,result);
                    break;
                // Closes the popup without saving anything; the dismiss listener then unregisters
                // this receiver.
                case "cancelThePunch":
                    dismissPopup();
                    break;
            }
            }
    };

    private void showPunchList(Context context, boolean isFavOrLogList, List<String> result) {
        String currentUserName = punchStore.getCurrentUserName();
        int currentUserId = punchStore.getUserId(currentUserName);

        // For a tapped favourite or log entry, FLAG_ACTIVITY_NEW_TASK lets the activity start from
        // a context that may not be an Activity.
        if (isFavOrLogList) {
            Intent i = new Intent(context, NewPunchActivity.class);
            Bundle b = new Bundle();
            b.putStringArrayList("PUNCH_DETAILS", (ArrayList<String>) result);
            i.putExtras(b);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            HashMap<String, List<String>> punches = null;
            // The selected punch type picks the query: 1 or -10 gives records without a work
            // number, 0 records by date, 2 work-number records, all for WorkPunch.selectedDate;
            // any other value leaves punches null for toRows.
            if (PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10) {
                punches = punchStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, WorkPunch.selectedDate);
            } else if (PunchTypeListAdapter.selectedPosition == 0) {
                punches = punchStore.getButtonClickRecordsByDate(currentUserId, WorkPunch.selectedDate);
            } else if (PunchTypeListAdapter.selectedPosition == 2) {
                punches = punchStore.getWorkNumberButtonClicks(currentUserId, WorkPunch.selectedDate);
            }
            currentPunches = workPunch.toRows(punches);
            // The sync runs asynchronously; its callback redraws the same list again once the
            // server answers.
            syncIncomingPunches(punchList);
            punchList.setAdapter(new PunchListAdapter(context, currentPunches));
            punchList.setFocusable(false);
            // Hides the status text and closes the popup once the refreshed list is in place.
            statusView.setVisibility(View.GONE);
            dismissPopup();
        }
    }

    public static void dismissPopup() {
        popup.dismiss();
    }

    private void refreshList(String status, NonScrollableList list) {
        String currentUserName = punchStore.getCurrentUserName();
        int currentUserId = punchStore.getUserId(currentUserName);

        HashMap<String, List<String>> allPunches = punchStore.getButtonClickRecords(currentUserId);

        // Keys are numeric strings; sorting them as Integers puts "2" before "10", which string
        // order would reverse.
        List<String> syncLogArray = new ArrayList<>(allPunches.keySet());
        List<Integer> mKeysTemp = new ArrayList<>();
        for (String arrayIndex:syncLogArray
        ) {
            mKeysTemp.add(Integer.valueOf(arrayIndex));
        }
        Collections.sort(mKeysTemp);

        for (Integer index:mKeysTemp
        ) {
            List<String> syncLog = new ArrayList<>(allPunches.get(String.valueOf(index)));
            // Records already settled as OK, wrongDirection or ERROR keep their status; every
            // other record gets the new status, matched by its value at index 4.
            if (!syncLog.get(5).equals("OK") && !syncLog.get(5).equals("wrongDirection") && !syncLog.get(5).equals("ERROR")) {
                punchStore.updateButtonClickStatus(currentUserId, syncLog.get(4), status, "false");
            }
        }

        HashMap<String, List<String>> punches = null;
        // Repeats the punch-type query used in showPunchList so the redrawn list matches the
        // current selection.
        if (PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10) {
            punches = punchStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, WorkPunch.selectedDate);
        } else if (PunchTypeListAdapter.selectedPosition == 0) {
            punches = punchStore.getButtonClickRecordsByDate(currentUserId, WorkPunch.selectedDate);
        } else if (PunchTypeListAdapter.selectedPosition == 2) {
            punches = punchStore.getWorkNumberButtonClicks(currentUserId, WorkPunch.selectedDate);
        }
        currentPunches = workPunch.toRows(punches);

        list.setAdapter(new PunchListAdapter(context, currentPunches));
        list.setFocusable(false);
    }

    public void show(View popupView, NonScrollableList punchList, TextView statusText) {

        try {
            this.punchList = punchList;
            this.statusView = statusText;

            // The timestamp is sent to the server, so it is written in Latin digits whatever the
            // locale; the date and time stay in the locale the lists are queried in.
            timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            // The date and time formats follow the device locale, while the timestamp above does
            // not.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Defaults for a new punch from this popup: not edited, not generated, not offline, no
            // comment.
            editStatus = "false";
            generatedStatus = "false";
            offlineStatus = "false";
            comment = "notAvailable";

            String userName = punchStore.getCurrentUserName();
            userId = punchStore.getUserId(userName);
            // Both actions go to the same receiver, so either broadcast reaches onReceive.
            registerAppReceiver(new IntentFilter("GetReturnTime"));
            registerAppReceiver(new IntentFilter("cancelThePunch"));
            // The final true makes the popup focusable so it takes touches and the back key while
            // shown.
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popup.setContentView(popupView);
            popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Unregisters on every dismissal, whether from cancel, a saved punch or the
                    // back key.
                    context.unregisterReceiver(returnReceiver);
                }
            });

            NonScrollableList logList = popupView.findViewById(R.id.allLogList);
            // Builds the rows in ascending numeric key order; the click handler below relies on
            // this same order to map a row position back to its key.
            if (!punchStore.getAllButtons(userId).isEmpty()) {
                List<String> buttonList = new ArrayList<>();
                logEntries = punchStore.getAllButtons(userId);
                List<String> mKeysOgTemp = new ArrayList<>(logEntries.keySet());
                List<Integer> mKeysTemp = new ArrayList<>();
                for (String arrayIndex:mKeysOgTemp
                ) {
                    mKeysTemp.add(Integer.valueOf(arrayIndex));
                }
                Collections.sort(mKeysTemp);
                for (Integer integer:mKeysTemp
                ) {
                    // Each row shows the stored field list's toString() form.
                    buttonList.add(logEntries.get(String.valueOf(integer)).toString());
                }
                logList.setAdapter(new PopupButtonAdapter(context, buttonList));
                logList.setFocusable(false);
            }

            NonScrollableList favouriteList = popupView.findViewById(R.id.favouriteList);
            if (!punchStore.getFavButtons(userId).isEmpty()) {
                List<String> buttonList = new ArrayList<>();
                favouriteEntries = punchStore.getFavButtons(userId);
                List<String> mKeysOgTemp = new ArrayList<>(favouriteEntries.keySet());
                List<Integer> mKeysTemp = new ArrayList<>();
                for (String arrayIndex:mKeysOgTemp
                ) {
                    mKeysTemp.add(Integer.valueOf(arrayIndex));
                }
                Collections.sort(mKeysTemp);
                for (Integer integer:mKeysTemp
                ) {
                    buttonList.add(favouriteEntries.get(String.valueOf(integer)).toString());
                }

                favouriteList.setAdapter (new PopupButtonAdapter(context, buttonList));
                favouriteList.setFocusable(false);
            }

            favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    List<String> result;
                    List<String> mKeysOgTemp = new ArrayList<>(favouriteEntries.keySet());
                    List<Integer> mKeysTemp = new ArrayList<>();
                    for (String arrayIndex:mKeysOgTemp
                    ) {
                        mKeysTemp.add(Integer.valueOf(arrayIndex));
                    }
                    Collections.sort(mKeysTemp);
                    // Position n maps to the n-th smallest key, matching the order the adapter was
                    // filled in; for keys {"3","1","12"}, position 2 gives key "12".
                    result = favouriteEntries.get(String.valueOf(mKeysTemp.get(position)));
                    showPunchList(context, true,result);
                }
            });

            logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    List<String> result;
                    List<String> mKeysOgTemp = new ArrayList<>(logEntries.keySet());
                    List<Integer> mKeysTemp = new ArrayList<>();
                    for (String arrayIndex:mKeysOgTemp
                    ) {
                        mKeysTemp.add(Integer.valueOf(arrayIndex));
                    }
                    Collections.sort(mKeysTemp);
                    result = logEntries.get(String.valueOf(mKeysTemp.get(position)));
                    // Fields 1, 3, 4 and 5 of the tapped entry decide whether a matching favourite
                    // already exists; if not, the favourite list is redrawn from favouriteEntries
                    // in numeric key order.
                    if (!punchStore.hasFavButton(userId, result.get(1), result.get(3), result.get(4), result.get(5))) {
                        List<String> buttonList = new ArrayList<>();
                        List<String> mKeysOgTemp2 = new ArrayList<>(favouriteEntries.keySet());
                        List<Integer> mKeysTemp2 = new ArrayList<>();
                        for (String arrayIndex:mKeysOgTemp2
                        ) {
                            mKeysTemp2.add(Integer.valueOf(arrayIndex));
                        }
                        Collections.sort(mKeysTemp2);
                        for (Integer integer:mKeysTemp2
                        ) {
                            buttonList.add(favouriteEntries.get(String.valueOf(integer)).toString());
                        }
                        favouriteList.setAdapter(new PopupButtonAdapter(context, buttonList));
                    }
                    // Opens NewPunchActivity with the entry whether or not it was already a
                    // favourite.
                    showPunchList(context, true,result);
                }
            });
        } catch (Exception e) {
            // Any failure while building the popup is only printed, so the popup may be left
            // partly set up.
            e.printStackTrace();
        }
    }

    private void registerAppReceiver(IntentFilter filter) {
        // From API 33 the receiver is registered not exported, so broadcasts from other apps are
        // not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(returnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(returnReceiver, filter);
        }
    }

    public void syncIncomingPunches(NonScrollableList list) {
        String currentUserName = punchStore.getCurrentUserName();
        int currentUserId = punchStore.getUserId(currentUserName);
        // The toast is raised 140 px above the bottom edge so the list footer stays visible.
        Toast toast = Toast.makeText(context, R.string.syncing_data, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 140);
        toast.show();
        URL url = null;
        try {
            // The server is chosen by the company prefix of the user name
            String[] usernameArray = currentUserName.split("#");
            // Only the text before the first '#' is checked, case-insensitively: "northpilot#7"
            // ends with "pilot" and goes to the test endpoint, and a prefix matching none of the
            // names goes to the production endpoint.
            if (usernameArray[0].toLowerCase().equals("testcompany") || usernameArray[0].toLowerCase().endsWith("pilot")) {
                url = new URL("https://test.punchclock.example/api/incoming-punches");
            } else if (usernameArray[0].toLowerCase().equals("staging") || usernameArray[0].toLowerCase().endsWith("sles12-test") || usernameArray[0].toLowerCase().endsWith("access-control") || usernameArray[0].toLowerCase().endsWith("abloystaging")) {
                url = new URL("https://stage.punchclock.example/api/incoming-punches");
            } else {
                url = new URL("https://prod.punchclock.example/api/incoming-punches");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        UndeliveredPunchSyncTask.UndeliveredPunchCallback callback = new UndeliveredPunchSyncTask.UndeliveredPunchCallback() {
            @Override
            public void onResult(String result) {
                // Result strings other than these three leave the list as it is.
                switch (result) {
                    case "punch_successful":
                        refreshList("OK", list);
                        // Records are marked OK before old button clicks are deleted for this
                        // user.
                        punchStore.deleteOldButtonClicks(currentUserId);
                        break;
                    case "no_internet":
                    case "punch_error":
                        refreshList("notOK",list);
                        break;
                }
            }
        };
        UndeliveredPunchSyncTask undeliveredPunchSyncTask = new UndeliveredPunchSyncTask(callback, context);
        // The endpoint chosen above is handed to the sync task, which reports back through the
        // callback.
        undeliveredPunchSyncTask.execute(url);
    }
}
