/*
 * Runs the main punch screen. It shows a horizontal strip of days, an optional strip of punch-type
 * tabs, and a list of the selected day's punch records with a status line and a balance line. All
 * data is read from the PunchStore singleton for the current user. Fetchers and syncers are
 * started from onResume, from checkDateAndReset when the calendar day changes, and from
 * swipe-to-refresh, and their results come back as broadcasts to statusReceiver, which redraws
 * through refreshContent and refreshMainList. State is shared through static fields here
 * (selectedDate, dateFormat, both layout managers and the scrollPending, resumed and
 * languageChanged flags) and through the static selection fields of DayListAdapter and
 * PunchTypeListAdapter. dateFormat is assigned in onCreate and onResume, so the helpers that
 * format or parse with it must run after one of those.
 */
package fi.melvotra.ta.android.punch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DayListAdapter;
import app.adapters.NavigationAdapter;
import app.adapters.PunchListAdapter;
import app.adapters.PunchTypeListAdapter;
import app.balance.BalanceFetcher;
import app.buttons.ButtonNamesFetcher;
import app.buttons.FavouritesFetcher;
import app.buttons.ReturnTimePopup;
import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.dailySum.DailySumSync;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.future.punch.FuturePunchActivity;
import fi.melvotra.ta.android.main.PunchTypeMenu;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.user.TenantConfigurationFetcher;
import fi.melvotra.ta.android.user.UserPermissionFetcher;
import fi.melvotra.ta.android.util.GlobalContext;
import fi.melvotra.ta.android.util.LocaleHelper;
import fi.melvotra.ta.android.util.NonScrollableList;
import fi.melvotra.ta.android.work.number.punch.WorkNumberPunchActivity;
import fi.melvotra.ta.android.work.number.punch.WorkNumberSyncer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WorkPunch extends AppCompatActivity {

    /**
     * Store obtained in onCreate through PunchStore.getInstance with the application context. Each
     * lookup here first turns the current user name into a user id.
     */
    PunchStore dataStore;
    /**
     * Rows last built by refreshPunchList through toRows, newest first, each holding fifteen
     * comma-joined fields.
     */
    public List<String> punchRows = new ArrayList<>();
    /**
     * Day-strip rows shaped "dd,yyyy-MM-dd,status,WEEKDAY". buildDayRows clears and refills this
     * same list object, and refreshContent passes that object to DayListAdapter.
     */
    List<String> dayRows = new ArrayList<>();
    /**
     * Static yyyy-MM-dd formatter in the default locale. onResume builds it again so that a locale
     * change since the last resume is picked up.
     */
    public static SimpleDateFormat dateFormat;
    private RecyclerView dayListView;
    private RelativeLayout punchTypeWrapper;
    private RecyclerView punchTypeListView;
    Context context;
    NonScrollableList mainList;
    TextView statusText;
    TextView statusLabel;
    TextView balanceLabel;
    TextView balanceText;
    TextView currentDateText;
    TextView emptyListMessage;
    ImageView addPunchButton;
    /**
     * Selected day as yyyy-MM-dd. Because it is static it outlives this instance: onCreate sets it
     * only while it is still null, and onResume resets it to today unless scrollPending is set.
     */
    public static String selectedDate;
    /**
     * The visible-range fields are overwritten by the day and tab scroll listeners on every scroll
     * callback.
     */
    int firstVisibleDay;
    int lastVisibleDay;
    int firstCompletelyVisibleDay;
    int lastCompletelyVisibleDay;
    int firstVisiblePunchType;
    int lastVisiblePunchType;
    int firstCompletelyVisiblePunchType;
    int lastCompletelyVisiblePunchType;
    SwipeRefreshLayout refreshLayout;
    /**
     * Horizontal layout managers created in onCreate. refreshContent and setupPunchTypeList attach
     * them to the RecyclerViews and scroll through them.
     */
    public static LinearLayoutManager punchTypeLayoutManager;
    public static LinearLayoutManager dayLayoutManager;
    /**
     * When true, onResume keeps selectedDate and refreshContent scrolls to
     * DayListAdapter.selectedPosition instead of today's week, then sets the flag back to false.
     */
    public static boolean scrollPending = false;
    /**
     * Set to true at the end of onResume and back to false in onPause and onStop.
     */
    public static boolean resumed = false;
    /**
     * Set by the GetCurrentUserDetails broadcast. The next refreshContent calls recreate() once
     * with the stored language, then clears the flag.
     */
    public static boolean languageChanged = false;
    DrawerLayout drawerLayout;
    ListView navList;

    /**
     * Returns as a decimal string the number of whole days from firstDateStr to today, for example
     * "3" for a date three days ago and a negative count for a future date. Today is formatted and
     * parsed again so that both ends are midnight dates. DateFormat.parse reads only the leading
     * part it needs, so an ISO timestamp string counts by its date part. On a parse failure the
     * stack trace is printed and "" is returned.
     */
    static String daysBetween(String firstDateStr) {
        Date firstDate;
        String days = "";

        Date date = new Date();
        String currentDate = dateFormat.format(date);

        try {
            firstDate = dateFormat.parse(firstDateStr);
            days = String.valueOf(Days.daysBetween(new LocalDate(firstDate), new LocalDate(dateFormat.parse(currentDate))).getDays());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * Decides whether to fetch punches again for the range from the Monday thirteen weeks back
     * through today, using the stored last query time and the stored notification messages of the
     * current user.
     */
    private void requestPunchQueryIfNeeded() {
        PunchFetcher punchFetcher;
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        String punchNotificationLastQueryTime = dataStore.getPunchNotificationLastQueryTime(currentUserId);
        // The trailing 'Z' is a literal, so both the notification keys and the last query time are
        // read in the device time zone, and their difference stays consistent.
        SimpleDateFormat notificationTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        int diff = 0;

        // The sentinel "no_query_time" means no query has been made yet. diff then stays 0, but
        // the check below still sends this case to the fetch branch.
        if (!punchNotificationLastQueryTime.equals("no_query_time")) {
            diff = Integer.valueOf(daysBetween(punchNotificationLastQueryTime));
        }
        DateTime today = new DateTime();
        LocalDate firstMonday = new LocalDate(today.minusWeeks(13)
                .withDayOfWeek(DateTimeConstants.MONDAY));

        // Notifications are examined only when the last query happened today. If there has never
        // been a query, or the last one was on an earlier day, the punches are fetched at once.
        if (!punchNotificationLastQueryTime.equals("no_query_time") && diff == 0) {
            HashMap<String, String> notificationMessages = dataStore.getPunchNotificationMessages(currentUserId);
            List<String> keys = new ArrayList<>(notificationMessages.keySet());
            String punchQueryRequired = "punch_query_not_required";
            if (keys.size() > 0) {
                for (int i = 0; i < keys.size(); i++) {
                    // A key equal to the query time is skipped. An earlier key is skipped when it
                    // is within 65 minutes or cannot be parsed. A later key falls through and
                    // marks a query as required.
                    if (keys.get(i).compareTo(punchNotificationLastQueryTime) <= 0) {
                        if (keys.get(i).compareTo(punchNotificationLastQueryTime) >= 0) {
                            continue;
                        } else {
                            try {
                                Date notificationDate = notificationTimeFormat.parse(keys.get(i));
                                long difference = (notificationTimeFormat.parse(punchNotificationLastQueryTime).getTime() - notificationDate.getTime());
                                long notificationTimeDiff = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);
                                // Example: a notification 30 minutes before the last query is
                                // skipped, while one 2 hours earlier (120 > 65) marks a query as
                                // required.
                                if (notificationTimeDiff <= 65) {
                                    continue;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                    }
                    // The loop does not break here, and no later key sets the flag back, so one
                    // qualifying notification is enough to trigger the fetch.
                    punchQueryRequired = "punch_query_required";
                }
            }
            if (punchQueryRequired.equals("punch_query_required")) {
                Date now = new Date();
                String endDate = dateFormat.format(now);
                // The start is firstMonday (the Monday thirteen weeks back) and the end is today,
                // both as yyyy-MM-dd.
                punchFetcher = new PunchFetcher(context, dateFormat.format(firstMonday.toDate()), endDate);
                punchFetcher.fetchPunches();
            }
        } else {
            Date now = new Date();
            String endDate = dateFormat.format(now);
            punchFetcher = new PunchFetcher(context, dateFormat.format(firstMonday.toDate()), endDate);
            punchFetcher.fetchPunches();
        }
    }

    /**
     * Turns a whole number of seconds into hours and minutes and drops the leftover seconds:
     * "3725" gives "1 h 2 min", and "125" gives "2 min" because the hour part is omitted when it
     * is 0. A string that is not a number throws NumberFormatException.
     */
    private String formatDuration(String secondsString) {
        String duration;
        long seconds = Long.parseLong(secondsString);
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        if (hour == 0) {
            duration = minute + " min";
        } else {
            duration = hour + " h " + minute + " min";
        }
        return duration;
    }

    /**
     * Builds the seven strip rows, Monday to Sunday, for the week that holds the given yyyy-MM-dd
     * date. The status field of each row is "FUTURE_PUNCH".
     */
    private List<String> buildFuturePunchRows(String futurePunchDateString) {
        SimpleDateFormat punchInfoTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE", Locale.getDefault());
        List<String> futurePunchRows = new ArrayList<>();
        String currentDate;
        Date futurePunchDate = null;
        try {
            futurePunchDate = punchInfoTimeFormat.parse(futurePunchDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The Monday of the future date's own week.
        LocalDate firstDay = new LocalDate(futurePunchDate).withDayOfWeek(DateTimeConstants.MONDAY);
        DateTime today = new DateTime();

        // The current week is already in the strip built by buildDayRows, so for it an empty list
        // is returned.
        if (!firstDay.equals(today.toLocalDate().withDayOfWeek(DateTimeConstants.MONDAY))) {
            for (int i = 0; i < 7; i++) {
                Date date = firstDay.plusDays(i).toDate();
                String dayOfMonth = dayOfMonthFormat.format(date);
                currentDate = punchInfoTimeFormat.format(date);
                String weekday = weekdayFormat.format(date);
                // The row layout matches buildDayRows, so DayListAdapter can read both kinds of
                // row the same way.
                futurePunchRows.add(dayOfMonth + "," + currentDate + "," + "FUTURE_PUNCH" + "," + weekday.toUpperCase());
            }
        }
        return futurePunchRows;
    }

    /**
     * Fills dayRows with one row per day from the Monday thirteen weeks before the current week
     * through this week's Sunday. It then appends whole weeks for stored future-punch dates that
     * are not yet in the strip.
     */
    private void buildDayRows() {
        String dayOfMonth;
        String nonCurrentStatus = "notCurrentDayOrWeek";
        String currentStatus;
        String weekday;
        if (!dayRows.isEmpty()) {
            dayRows.clear();
        }

        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        List<String> futurePunchRecordDates = dataStore.getFuturePunchRecordDates(currentUserId);
        Collections.sort(futurePunchRecordDates);

        DateTime today = new DateTime();
        // withDayOfWeek(MONDAY) moves to the Monday of the week that lies thirteen weeks back, so
        // the strip starts at a week boundary.
        LocalDate firstMonday = new LocalDate(today.minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY));
        LocalDate localStartDate = firstMonday.plusDays(0);
        String startDateString = dateFormat.format(localStartDate.toDate());

        SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE", Locale.getDefault());

        long dayCount = 0;
        Date currentDate = new Date();
        String currentDateString = dateFormat.format(currentDate);
        LocalDate currentWeekMonday = new LocalDate(today.minusWeeks(0).withDayOfWeek(DateTimeConstants.MONDAY));
        LocalDate localEndDate = currentWeekMonday.plusDays(6);
        // LocalDate.toString gives ISO yyyy-MM-dd, which dateFormat can parse below.
        String endDateString = String.valueOf(localEndDate);

        try {
            Date startDate = dateFormat.parse(startDateString);
            Date endDate = dateFormat.parse(endDateString);
            // Thirteen full weeks plus the current one give 91 + 6 days between the ends, and
            // adding 1 for the inclusive end gives 98 rows. If parsing fails, dayCount stays 0 and
            // no day rows are added.
            dayCount = Days.daysBetween(new LocalDate(startDate), new LocalDate(endDate)).getDays() + 1;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (int days = 0; days < dayCount; days++) {
            Date date = localStartDate.plusDays(days).toDate();
            dayOfMonth = dayOfMonthFormat.format(date);
            String dateString = dateFormat.format(date);
            weekday = weekdayFormat.format(date);
            // Today's row carries its own date as the status, while every other day carries
            // "notCurrentDayOrWeek". This is how the adapter can find today.
            if (currentDateString.equals(dateString)) {
                currentStatus = dateString;
                dayRows.add(dayOfMonth + "," + dateString + "," + currentStatus + "," + weekday.toUpperCase());
            } else {
                dayRows.add(dayOfMonth + "," + dateString + "," + nonCurrentStatus + "," + weekday.toUpperCase());
            }
        }

        // The dates were sorted above, so appended weeks come in ascending order. Once a week is
        // appended, a later date in the same week is already found and is not added twice.
        for (String futurePunchRecordDate : futurePunchRecordDates) {
            // Searches the list's toString() for ",date," to tell whether that date already has a
            // row, whether from the thirteen-week range or from an appended week.
            if (!dayRows.toString().contains("," + futurePunchRecordDate + ",")) {
                List<String> futurePunchDayRows = buildFuturePunchRows(futurePunchRecordDate);
                dayRows.addAll(futurePunchDayRows);
            }
        }
    }

    /**
     * Fills the drawer with Home, Overview and Settings, and routes taps on them by position.
     */
    private void setupNavigation() {
        List<String> navList = new ArrayList<>();
        navList.add(getString(R.string.home));
        navList.add(getString(R.string.overview));
        navList.add(getString(R.string.settings));

        NavigationAdapter navAdapter = new NavigationAdapter(context, navList);
        this.navList.setAdapter(navAdapter);

        this.navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                    // Home is this screen, so no activity is started and the drawer is just
                    // closed.
                    case 0:
                        break;
                    case 1:
                        intent = new Intent(WorkPunch.this, OverviewActivity.class);
                        // context holds the application context, and starting an activity from a
                        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(WorkPunch.this, SettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Tells SettingsActivity which screen opened it.
                        intent.putExtra("NameOfActivity", "WorkPunch.java");
                        context.startActivity(intent);
                        break;
                    default:
                        // An unknown position returns before closeDrawer, so the drawer stays
                        // open.
                        return;
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * Redraws the whole screen: the day rows, the locale, the drawer, a day-change check, the
     * punch list, the drawer header, the status line, the main list and the day strip. With
     * scrollToTodayPosition true, and no pending scroll, the strip jumps to the current week and
     * the day selection is reset.
     */
    private void refreshContent(boolean scrollToTodayPosition) {
        if (!dayRows.isEmpty()) {
            dayRows.clear();
        }
        buildDayRows();
        String currentUserName = dataStore.getCurrentUserName();
        String preferredLanguage = dataStore.getCurrentLanguage(currentUserName);
        if (!preferredLanguage.equals("no_language_available")) {
            LocaleHelper localeHelper = new LocaleHelper();
            // The stored language is applied before any text below is set. If languageChanged was
            // set by a broadcast, the activity is recreated with that locale.
            localeHelper.setLocale(preferredLanguage, this);
            if (languageChanged) {
                recreate();
            }
            languageChanged = false;
        }

        setupNavigation();
        // checkDateAndReset runs before refreshPunchList so that the stored date and the fetches
        // are brought up to date when the calendar day has changed.
        checkDateAndReset();
        refreshPunchList();

        String currentUserRealName = dataStore.getRealName(currentUserName);
        String currentUserEmailAddress = dataStore.getEmailAddress(currentUserName);
        String currentUserCompanyName = dataStore.getCompanyName(currentUserName);

        // The store returns the literal text "null" for a missing value, which is handled here in
        // the same way as an empty string.
        if (currentUserRealName.equals("null") || currentUserRealName.isEmpty()) {
            currentUserRealName = getString(R.string.not_available);
        }
        if (currentUserEmailAddress.equals("null") || currentUserEmailAddress.isEmpty()) {
            currentUserEmailAddress = getString(R.string.not_available);
        }
        if (currentUserCompanyName.equals("null") || currentUserCompanyName.isEmpty()) {
            currentUserCompanyName = getString(R.string.not_available);
        }

        TextView realNameText = findViewById(R.id.navHeaderUserNameLong);
        realNameText.setText(currentUserRealName);
        TextView emailText = findViewById(R.id.navHeaderEmailAddress);
        emailText.setText(currentUserEmailAddress);
        TextView companyNameText = findViewById(R.id.navHeaderCompanyName);
        companyNameText.setText(currentUserCompanyName);

        Date currentDate = new Date();
        String currentDateString = dateFormat.format(currentDate);
        String currentUser = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUser);

        // Only today shows the current punch status, falling back to "out" when the store has
        // "noStatus". Other days only switch the label here, and showDaySummary then fills in the
        // worked time.
        if (selectedDate.equals(currentDateString)) {
            statusLabel.setText(getString(R.string.status_current_label));
            if (!dataStore.getCurrentStatus(currentUserId).equals("noStatus")) {
                String currentStatus = dataStore.getCurrentStatus(currentUserId);
                statusText.setText(currentStatus);
            } else {
                statusText.setText(getString(R.string.out));
            }
        } else {
            statusLabel.setText(getString(R.string.work_for_a_day));
        }

        // A day other than today always gets the summary view. For today the tab decides: 0 shows
        // all records, 1 or the unselected marker -10 shows the summary, and 2 shows work-number
        // records.
        if (!selectedDate.equals(currentDateString) || PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10) {
            showDaySummary(selectedDate, context, emptyListMessage, currentDateText, statusText, statusLabel, balanceText, balanceLabel, mainList);
        } else if (PunchTypeListAdapter.selectedPosition == 0) {
            showDayPunches(selectedDate, context, emptyListMessage, mainList, currentDateText);
        } else if (PunchTypeListAdapter.selectedPosition == 2) {
            showWeekPunches(selectedDate, context, emptyListMessage, mainList, currentDateText);
        }

        dayListView.setLayoutManager(dayLayoutManager);
        DayListAdapter dayListAdapter = new DayListAdapter(context, dayRows, emptyListMessage, currentDateText, statusText, statusLabel, balanceText, balanceLabel, mainList, punchTypeListView, punchTypeWrapper);
        // Index 91 is this week's Monday, so the whole current week comes into view.
        // DayListAdapter.selectedPosition is set to -10, the same value the tab checks treat as
        // unselected.
        if (!scrollPending && scrollToTodayPosition) {
            // the day list starts 13 weeks (91 days) before the current week
            dayLayoutManager.scrollToPosition(91);
            DayListAdapter.selectedPosition = -10;
        } else {
            // When a scroll was pending, the strip goes back to the day the adapter last selected,
            // and the flag is cleared so the next resume scrolls to today again.
            dayLayoutManager.scrollToPosition(DayListAdapter.selectedPosition);
            scrollPending = false;
        }
        // The adapter is attached after the scroll request, so the queued position applies to the
        // new data.
        dayListView.setAdapter(dayListAdapter);

        addPunchButton.setImageResource(R.drawable.plus_icon_blue);
        emptyListMessage.setText(getString(R.string.empty_list_message));
    }

    /**
     * Redraws only the main list for the current tab. The adapter is cleared first so that stale
     * rows do not remain when the chosen view finds no records. Unlike refreshContent, it does not
     * force the summary view for a day other than today.
     */
    private void refreshMainList() {
        mainList.setAdapter(null);
        if (PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10) {
            showDaySummary(selectedDate, context, emptyListMessage, currentDateText, statusText, statusLabel, balanceText, balanceLabel, mainList);
        } else if (PunchTypeListAdapter.selectedPosition == 0) {
            showDayPunches(selectedDate, context, emptyListMessage, mainList, currentDateText);
        } else if (PunchTypeListAdapter.selectedPosition == 2) {
            showWeekPunches(selectedDate, context, emptyListMessage, mainList, currentDateText);
        }
    }

    /**
     * On each scroll of the day strip, rows at the two visible edges are reset: a row waiting in
     * DayListAdapter.deselectedPositions loses its highlight, and the today indicator is shown or
     * hidden.
     */
    public void setupDayListScroll() {
        RecyclerView.OnScrollListener dayListScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                firstVisibleDay = dayLayoutManager.findFirstVisibleItemPosition();
                lastCompletelyVisibleDay = dayLayoutManager.findLastCompletelyVisibleItemPosition();
                lastVisibleDay = dayLayoutManager.findLastVisibleItemPosition();
                firstCompletelyVisibleDay = dayLayoutManager.findFirstCompletelyVisibleItemPosition();

                // The edge positions are checked because those are the rows just scrolled into
                // view, whose recycled views may still carry a highlight.
                if (DayListAdapter.deselectedPositions.contains(firstVisibleDay) || DayListAdapter.deselectedPositions.contains(lastVisibleDay)) {
                    if (DayListAdapter.deselectedPositions.contains(firstVisibleDay)) {
                        View v = dayLayoutManager.findViewByPosition(firstVisibleDay);
                        if (v != null) {
                            RelativeLayout dayListTextWrapper = v.findViewById(R.id.dayOrWeekListInOverviewTextLayout);
                            dayListTextWrapper.setBackgroundResource(0);
                            TextView currentDateText = v.findViewById(R.id.day_or_week_dates);
                            currentDateText.setTextColor(Color.BLACK);
                        }
                        // The entry is removed at index i after matching it with equals, so
                        // exactly one matching entry is dropped per edge.
                        for (int i = 0; i < DayListAdapter.deselectedPositions.size(); i++) {
                            if (DayListAdapter.deselectedPositions.get(i).equals(firstVisibleDay)) {
                                DayListAdapter.deselectedPositions.remove(i);
                                break;
                            }
                        }
                    }
                    if (DayListAdapter.deselectedPositions.contains(lastVisibleDay)) {
                        View v = dayLayoutManager.findViewByPosition(lastVisibleDay);
                        if (v != null) {
                            RelativeLayout dayListTextWrapper = v.findViewById(R.id.dayOrWeekListInOverviewTextLayout);
                            dayListTextWrapper.setBackgroundResource(0);
                            TextView currentDateText = v.findViewById(R.id.day_or_week_dates);
                            currentDateText.setTextColor(Color.BLACK);
                        }
                        for (int i = 0; i < DayListAdapter.deselectedPositions.size(); i++) {
                            if (DayListAdapter.deselectedPositions.get(i).equals(lastVisibleDay)) {
                                DayListAdapter.deselectedPositions.remove(i);
                                break;
                            }
                        }
                    }
                }

                // The today marker is shown on an edge row only when it is the indicator row and
                // is not also the selected row. An edge row that fails this test has its marker
                // hidden.
                if (DayListAdapter.indicatorPosition == firstVisibleDay && DayListAdapter.indicatorPosition != DayListAdapter.selectedPosition) {
                    View v = dayLayoutManager.findViewByPosition(firstVisibleDay);
                    if (v != null) {
                        ImageView indicatorIcon = v.findViewById(R.id.current_date_indicator);
                        indicatorIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    View v = dayLayoutManager.findViewByPosition(firstVisibleDay);
                    if (v != null) {
                        ImageView indicatorIcon = v.findViewById(R.id.current_date_indicator);
                        indicatorIcon.setVisibility(View.INVISIBLE);
                    }
                }

                if (DayListAdapter.indicatorPosition == lastVisibleDay && DayListAdapter.indicatorPosition != DayListAdapter.selectedPosition) {
                    View v = dayLayoutManager.findViewByPosition(lastVisibleDay);
                    if (v != null) {
                        ImageView indicatorIcon = v.findViewById(R.id.current_date_indicator);
                        indicatorIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    View v = dayLayoutManager.findViewByPosition(lastVisibleDay);
                    if (v != null) {
                        ImageView indicatorIcon = v.findViewById(R.id.current_date_indicator);
                        indicatorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        dayListView.addOnScrollListener(dayListScrollListener);
    }

    /**
     * Does for the punch-type tabs what setupDayListScroll does for days: a tab at either visible
     * edge that is listed in PunchTypeListAdapter.deselectedPositions loses its highlight, and one
     * matching entry is removed from that list.
     */
    public void setupPunchTypeScroll() {
        RecyclerView.OnScrollListener punchTypeListScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                firstVisiblePunchType = punchTypeLayoutManager.findFirstVisibleItemPosition();
                lastCompletelyVisiblePunchType = punchTypeLayoutManager.findLastCompletelyVisibleItemPosition();
                lastVisiblePunchType = punchTypeLayoutManager.findLastVisibleItemPosition();
                firstCompletelyVisiblePunchType = punchTypeLayoutManager.findFirstCompletelyVisibleItemPosition();

                if (PunchTypeListAdapter.deselectedPositions.contains(firstVisiblePunchType) || PunchTypeListAdapter.deselectedPositions.contains(lastVisiblePunchType)) {
                    if (PunchTypeListAdapter.deselectedPositions.contains(firstVisiblePunchType)) {
                        View v = punchTypeLayoutManager.findViewByPosition(firstVisiblePunchType);
                        if (v != null) {
                            RelativeLayout dayListTextWrapper = v.findViewById(R.id.punch_type_text_layout);
                            dayListTextWrapper.setBackgroundResource(0);
                            TextView currentDateText = v.findViewById(R.id.punch_type_name);
                            currentDateText.setTextColor(Color.BLACK);
                        }
                        for (int i = 0; i < PunchTypeListAdapter.deselectedPositions.size(); i++) {
                            if (PunchTypeListAdapter.deselectedPositions.get(i).equals(firstVisiblePunchType)) {
                                PunchTypeListAdapter.deselectedPositions.remove(i);
                                break;
                            }
                        }
                    }
                    if (PunchTypeListAdapter.deselectedPositions.contains(lastVisiblePunchType)) {
                        View v = punchTypeLayoutManager.findViewByPosition(lastVisiblePunchType);
                        if (v != null) {
                            RelativeLayout dayListTextWrapper = v.findViewById(R.id.punch_type_text_layout);
                            dayListTextWrapper.setBackgroundResource(0);
                            TextView currentDateText = v.findViewById(R.id.punch_type_name);
                            currentDateText.setTextColor(Color.BLACK);
                        }
                        for (int i = 0; i < PunchTypeListAdapter.deselectedPositions.size(); i++) {
                            if (PunchTypeListAdapter.deselectedPositions.get(i).equals(lastVisiblePunchType)) {
                                PunchTypeListAdapter.deselectedPositions.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        };
        punchTypeListView.addOnScrollListener(punchTypeListScrollListener);
    }

    /**
     * Asks DailySumSync for the daily sums of days that have none stored yet. It passes a query
     * fragment made of dates, the first bare and each later one prefixed with "&date=".
     */
    public void syncDailySummaries() {

        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        String lastDailySumsUpdateDate = dataStore.getDailySumsLastUpdateDate(currentUserId);

        DateTime today = new DateTime();
        LocalDate firstMonday = new LocalDate(today.minusWeeks(13)
                .withDayOfWeek(DateTimeConstants.MONDAY));
        LocalDate startDate = firstMonday.plusDays(0);
        String startDateString = dateFormat.format(startDate.toDate());

        // The number of days from the strip's first Monday up to today. For example, on a
        // Wednesday this is 91 + 2 = 93, so 94 dates are sent.
        int numberOfDaysToFetchData = Integer.valueOf(daysBetween(startDateString));
        // The sentinel "noDailySumEntryDate" means no sums have been synced yet, so the whole
        // strip range is requested, oldest date first.
        if (lastDailySumsUpdateDate.equals("noDailySumEntryDate")) {
            LocalDate startDailySumDate = firstMonday.plusDays(0);
            StringBuilder params = new StringBuilder(dateFormat.format(startDailySumDate.toDate()));

            for (int i = 1; i <= numberOfDaysToFetchData; i++) {
                params.append("&date=").append(dateFormat.format(startDailySumDate.plusDays(i).toDate()));
            }
            DailySumSync dailySumSync = new DailySumSync(context, params.toString());
            dailySumSync.fetch();
        } else {
            // When the last update was N days ago, N is at least 1, so N + 1 dates are requested,
            // from today back to the update day, newest first. For N = 2 this is today, yesterday
            // and the day before. On the same day nothing is requested.
            int lastDailySumsTimeDiffInDays = Integer.valueOf(daysBetween(lastDailySumsUpdateDate));
            if (lastDailySumsTimeDiffInDays >= 1) {

                LocalDate todayLD = new LocalDate();
                StringBuilder params = new StringBuilder(dateFormat.format(todayLD.minusDays(0).toDate()));

                for (int i = 1; i <= lastDailySumsTimeDiffInDays; i++) {
                    params.append("&date=").append(dateFormat.format(todayLD.minusDays(i).toDate()));
                }
                DailySumSync dailySumSync = new DailySumSync(context, params.toString());
                dailySumSync.fetch();
            }
        }
    }

    /**
     * Runs the day-start refresh once per calendar day per user. The store keeps the last seen
     * date in English "dd MMMM yyyy" form. The first run stores the date, syncs the daily sums and
     * starts the balance, favourites, permission and tenant fetches. A later date also clears and
     * reloads the punch list before storing the date and running the same fetches. On the same day
     * nothing happens.
     */
    public void checkDateAndReset() {
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        Date date = new Date();
        // Locale.ENGLISH keeps the stored value the same across language changes, so switching
        // language does not look like a new day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        String currentDate = sdf.format(date);
        if (dataStore.getCurrentDate(currentUserId).isEmpty()) {
            dataStore.setCurrentDate(currentUserId, currentDate);
            syncDailySummaries();
            new BalanceFetcher(this.context).fetchBalance();
            new FavouritesFetcher(this.context).fetchFavourites();
            new UserPermissionFetcher(this.context).fetchPermissions();
            new TenantConfigurationFetcher(this.context).fetchTenantConfiguration();
        } else if (!dataStore.getCurrentDate(currentUserId).equals(currentDate)) {
            mainList.setAdapter(null);
            refreshPunchList();
            dataStore.setCurrentDate(currentUserId, currentDate);
            new BalanceFetcher(this.context).fetchBalance();
            new FavouritesFetcher(this.context).fetchFavourites();
            new UserPermissionFetcher(this.context).fetchPermissions();
            new TenantConfigurationFetcher(this.context).fetchTenantConfiguration();
            syncDailySummaries();
        }
    }

    /**
     * The punch type tabs are shown only when hasWorkNumberRole is true. Otherwise the
     * adapter is removed and the tabs and their wrapper are hidden.
     */
    public void setupPunchTypeList(Context c, boolean hasWorkNumberRole, RecyclerView punchTypeListView, RelativeLayout punchTypeListWrapper, TextView emptyListMessage, TextView currentDateText,
                                   TextView statusText, TextView statusLabel, TextView balanceText, TextView balanceLabel,
                                   NonScrollableList mainList) {
        // The tab order is 0 = all, 1 = punches, 2 = work number, which matches the
        // selectedPosition values tested in refreshContent, refreshMainList and refreshPunchList.
        punchTypeListView.setLayoutManager(punchTypeLayoutManager);
        List<String> punchTypes = new ArrayList<>();
        punchTypes.add(c.getString(R.string.all));
        punchTypes.add(c.getString(R.string.punches));
        punchTypes.add(c.getString(R.string.work_number));

        PunchTypeListAdapter punchTypeListAdapter = new PunchTypeListAdapter(c, punchTypes, emptyListMessage, currentDateText, statusText, statusLabel, balanceText, balanceLabel, mainList);
        // The adapter is built in both cases but is attached only when the tabs are shown.
        if (hasWorkNumberRole) {
            punchTypeListView.setAdapter(punchTypeListAdapter);
            punchTypeListView.setVisibility(View.VISIBLE);
            punchTypeListWrapper.setVisibility(View.VISIBLE);
        } else {
            punchTypeListView.setAdapter(null);
            punchTypeListView.setVisibility(View.GONE);
            punchTypeListWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a map from start time to field list into comma-joined rows of the first fifteen
     * fields, newest first. A list with fewer than fifteen entries throws
     * IndexOutOfBoundsException.
     */
    public List<String> toRows(HashMap<String, List<String>> buttonClicks) {
        List<String> newRows = new ArrayList<>();
        List<String> buttonStartTimes = new ArrayList<>(buttonClicks.keySet());
        // Keys are sorted as strings. This matches time order only when every key uses the same
        // fixed-width timestamp format.
        Collections.sort(buttonStartTimes);
        for (String buttonStartTime : buttonStartTimes) {
            List<String> buttonClicksInfo = buttonClicks.get(String.valueOf(buttonStartTime));
            newRows.add(buttonClicksInfo.get(0) + "," + buttonClicksInfo.get(1) + "," + buttonClicksInfo.get(2) + "," + buttonClicksInfo.get(3) + "," + buttonClicksInfo.get(4) +
                    "," + buttonClicksInfo.get(5) + "," + buttonClicksInfo.get(6) + "," + buttonClicksInfo.get(7) + "," + buttonClicksInfo.get(8) +
                    "," + buttonClicksInfo.get(9) + "," + buttonClicksInfo.get(10) + "," + buttonClicksInfo.get(11) +
                    "," + buttonClicksInfo.get(12) + "," + buttonClicksInfo.get(13) + "," + buttonClicksInfo.get(14));
        }
        // After the ascending sort, reversing puts the latest record at the top of the list.
        Collections.reverse(newRows);
        return newRows;
    }

    /**
     * Reads the current user's permission items from the store. The lookup uses the PunchStore
     * instance for the given context, not the dataStore field.
     */
    public List<String> getRoles(Context c) {
        PunchStore dataStore = PunchStore.getInstance(c);
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        return dataStore.getUserPermissions(currentUserId).getItems();
    }

    /**
     * Accepts only text that parses strictly and also formats back to exactly the same string.
     * Because formatting uses the device time zone, a stamp with a different numeric offset, or
     * with dropped zero padding, returns false.
     */
    public boolean isIsoDateTime(String dateToValidate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        // With non-lenient parsing, out-of-range fields such as month 13 are rejected instead of
        // being rolled over.
        sdf.setLenient(false);

        try {
            //if not valid, it will throw ParseException
            Date date = sdf.parse(dateToValidate);
            //return true if parsed date is the same format
            return date != null && sdf.format(date).equals(dateToValidate);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows every record of punchDate in the main list, or the empty message when there are none.
     * The header is built from the static selectedDate, and the callers in this class pass that
     * same value as punchDate.
     */
    public void showDayPunches(String punchDate, Context context, TextView emptyListMessage, NonScrollableList mainList, TextView currentDateText) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dt = fmt.parseDateTime(selectedDate);
        // Joda formats the month name in the default locale, giving for example "05. <month>
        // <year>".
        fmt = DateTimeFormat.forPattern("dd. MMMM yyyy");
        String currentDate = fmt.print(dt);
        currentDate = currentDate.substring(0, 1).toUpperCase() + currentDate.substring(1);
        currentDateText.setText(currentDate);

        PunchStore dataStore = PunchStore.getInstance(context);
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);

        // The store is queried once to test for emptiness and once more to get the map for the
        // adapter.
        if (!dataStore.getButtonClickRecordsByDate(currentUserId, punchDate).isEmpty()) {
            emptyListMessage.setVisibility(View.GONE);
            List<String> rows;
            HashMap<String, List<String>> clickedButtons = dataStore.getButtonClickRecordsByDate(currentUserId, punchDate);
            rows = toRows(clickedButtons);
            mainList.setAdapter(new PunchListAdapter(context, rows));
            mainList.setFocusable(false);
        } else {
            emptyListMessage.setVisibility(View.VISIBLE);
            mainList.setAdapter(null);
        }
    }

    /**
     * Loads today's or the selected day's records for the current tab into the main list and
     * scrolls back to the top. Whether the list is treated as empty is decided from the records
     * without a work number for every tab, and in the empty case the existing adapter is kept and
     * only the message is shown.
     */
    public void refreshPunchList() {
        List<String> rows;
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dt = fmt.parseDateTime(selectedDate);
        // Parsing and printing with the same pattern turns selectedDate into a normalised
        // yyyy-MM-dd string.
        String currentDate = String.valueOf(fmt.print(dt));
        if (!dataStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, currentDate).isEmpty()) {
            HashMap<String, List<String>> clickedButtons = null;
            if (PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10) {
                clickedButtons = dataStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, currentDate);
            } else if (PunchTypeListAdapter.selectedPosition == 0) {
                clickedButtons = dataStore.getButtonClickRecordsByDate(currentUserId, currentDate);
            } else if (PunchTypeListAdapter.selectedPosition == 2) {
                clickedButtons = dataStore.getWorkNumberButtonClicks(currentUserId, currentDate);
            }

            punchRows = toRows(clickedButtons);
            mainList.setAdapter(new PunchListAdapter(context, punchRows));
            mainList.setFocusable(false);
            mainList.smoothScrollToPosition(0);
            emptyListMessage.setVisibility(View.GONE);
        } else {
            emptyListMessage.setVisibility(View.VISIBLE);
            emptyListMessage.setText(getString(R.string.empty_list_message));
        }
    }

    /**
     * Shows the summary view: the balance, then either the current status (today) or the worked
     * time (other days), then the records without a work number for punchDate.
     */
    public void showDaySummary(String punchDate, Context context, TextView emptyListMessage, TextView currentDateText, TextView statusText, TextView statusLabel, TextView balanceText, TextView balanceLabel, NonScrollableList mainList) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dt = fmt.parseDateTime(selectedDate);
        fmt = DateTimeFormat.forPattern("dd. MMMM yyyy");
        String currentDate = fmt.print(dt);
        currentDate = currentDate.substring(0, 1).toUpperCase() + currentDate.substring(1);
        currentDateText.setText(currentDate);

        showBalance(punchDate, context, balanceText, balanceLabel);
        PunchStore dataStore = PunchStore.getInstance(context);
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);

        String workTime = dataStore.getDailySumsWorkTime(currentUserId, punchDate);

        Date date = new Date();
        String currentDateString = dateFormat.format(date);

        // The header, like the other show methods, follows selectedDate, while the balance and the
        // records use punchDate.
        if (selectedDate.equals(currentDateString)) {
            statusLabel.setText(context.getString(R.string.status_current_label));
            String currentStatus = null;
            if (!dataStore.getCurrentStatus(currentUserId).equals("noStatus")) {
                currentStatus = dataStore.getCurrentStatus(currentUserId);
            } else {
                currentStatus = context.getString(R.string.out);
            }
            SpannableString ss1 = new SpannableString(currentStatus);
            // The relative size 1f and the black color set plain styling on the status text in
            // both branches.
            ss1.setSpan(new RelativeSizeSpan(1f), 0, currentStatus.length(), 0);
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, currentStatus.length(), 0);
            statusText.setText(ss1);
        } else {
            statusLabel.setText(context.getString(R.string.work_for_a_day));
            String workHourForADay;
            // The sentinel "noWorkTime" is shown as "0 min". Otherwise the stored seconds are
            // formatted, for example "27000" gives "7 h 0 min".
            if (workTime.equals("noWorkTime")) {
                workHourForADay = "0" + " min";
            } else {
                workHourForADay = formatDuration(workTime);
            }
            SpannableString ss1 = new SpannableString(workHourForADay);
            ss1.setSpan(new RelativeSizeSpan(1f), 0, workHourForADay.length(), 0);
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, workHourForADay.length(), 0);
            statusText.setText(ss1);
        }

        // Records carrying a work number are left out here and are listed by showWeekPunches
        // instead.
        if (!dataStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, punchDate).isEmpty()) {
            List<String> rows;
            emptyListMessage.setVisibility(View.GONE);
            HashMap<String, List<String>> clickedButtons;
            clickedButtons = dataStore.getButtonClickRecordsWithoutWorkNumber(currentUserId, punchDate);
            rows = toRows(clickedButtons);
            mainList.setAdapter(new PunchListAdapter(context, rows));
            mainList.setFocusable(false);
        } else {
            emptyListMessage.setVisibility(View.VISIBLE);
            mainList.setAdapter(null);
        }
    }

    /**
     * Lists punchDate's work-number records from getWorkNumberButtonClicks, or shows the empty
     * message when there are none.
     */
    public void showWeekPunches(String punchDate, Context context, TextView emptyListMessage, NonScrollableList mainList, TextView currentDateText) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dt = fmt.parseDateTime(selectedDate);
        fmt = DateTimeFormat.forPattern("dd. MMMM yyyy");
        String currentDate = fmt.print(dt);
        currentDate = currentDate.substring(0, 1).toUpperCase() + currentDate.substring(1);
        currentDateText.setText(currentDate);

        PunchStore dataStore = PunchStore.getInstance(context);
        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);

        if (!dataStore.getWorkNumberButtonClicks(currentUserId, punchDate).isEmpty()) {
            emptyListMessage.setVisibility(View.GONE);
            List<String> rows;
            HashMap<String, List<String>> clickedButtons = dataStore.getWorkNumberButtonClicks(currentUserId, punchDate);
            rows = toRows(clickedButtons);
            mainList.setAdapter(new PunchListAdapter(context, rows));
            mainList.setFocusable(false);
        } else {
            emptyListMessage.setVisibility(View.VISIBLE);
            mainList.setAdapter(null);
        }
    }

    /**
     * Writes punchDate's balance in hours and minutes, labeled as the current balance for today
     * and as the day's balance otherwise.
     */
    public void showBalance(String punchDate, Context context, TextView balanceText, TextView balanceLabel) {
        PunchStore dataStore = PunchStore.getInstance(context);

        Date date = new Date();
        String currentDateString = dateFormat.format(date);

        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);
        String balance;

        // The sentinel "noBalanceDataAvailable" becomes "", which the next branch handles.
        if (!dataStore.getDailySumsBalance(currentUserId, punchDate).equals("noBalanceDataAvailable")) {
            balance = dataStore.getDailySumsBalance(currentUserId, punchDate);
        } else {
            balance = "";
        }

        // When no balance is stored, "0 min" is shown for now and a balance fetch is started. Its
        // result arrives as the GetBalanceData broadcast, which redraws today's balance.
        if (balance.isEmpty()) {
            String timeDiffInMin = "0 min";
            BalanceFetcher balanceFetcher = new BalanceFetcher(context);
            balanceFetcher.fetchBalance();
            if (currentDateString.equals(punchDate)) {
                balanceLabel.setText(context.getString(R.string.balance));
            } else {
                balanceLabel.setText(context.getString(R.string.balance_for_a_day));
            }
            balance = timeDiffInMin;
        } else if (balance.indexOf('-') >= 0) {
            // The lookbehind splits just after the minus sign and keeps it: "-3725" gives ["-",
            // "3725"], shown as "-1 h 2 min".
            String[] splitBalance = balance.split("(?<=-)");
            String timeDiffInHAndMin = formatDuration(splitBalance[1]);
            if (currentDateString.equals(punchDate)) {
                balance = splitBalance[0] + timeDiffInHAndMin;
                balanceLabel.setText(context.getString(R.string.balance));
            } else {
                balance = splitBalance[0] + timeDiffInHAndMin;
                balanceLabel.setText(context.getString(R.string.balance_for_a_day));
            }
        } else {
            // A positive value is formatted directly, for example "7200" gives "2 h 0 min".
            String timeDiffInHAndMin = formatDuration(balance);
            if (currentDateString.equals(punchDate)) {
                balanceLabel.setText(context.getString(R.string.balance));
            } else {
                balanceLabel.setText(context.getString(R.string.balance_for_a_day));
            }
            balance = timeDiffInHAndMin;
        }

        SpannableString ss1 = new SpannableString(balance);
        ss1.setSpan(new RelativeSizeSpan(1f), 0, balance.length(), 0);
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, balance.length(), 0);
        balanceText.setText(ss1);
    }

    @Override
    public void onBackPressed() {
        // The task is sent to the background instead of finishing this activity, so its state and
        // receivers stay in place.
        moveTaskToBack(false);
    }

    public void onClickNavigationButton(View view) {
        // The drawer opens from the start edge, and setupNavigation closes it from the same edge.
        drawerLayout.openDrawer(Gravity.START);
    }

    public void popupWindowCloseButtonOnClick(View view) {
        ReturnTimePopup.dismissPopup();
    }

    /**
     * Opens the punch entry that fits the user's roles, not counting ROLE_USER and ROLE_ADMIN.
     * With two or more roles left, a type-selection menu is shown. With zero or one role, each
     * matching role opens its own screen, and when none of the four punch roles is present a toast
     * says there is no permission.
     */
    public void onClickPopupBtn(View view) {

        List<String> roles = getRoles(context);
        // Removing these two roles leaves only the punch-related ones in the count below.
        roles.remove("ROLE_USER");
        roles.remove("ROLE_ADMIN");
        // For example, ROLE_PUNCH together with ROLE_FUTURE_PUNCH gives a size of 2, which leads
        // to the selection popup.
        if (roles.size() > 1) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.select_punch_type_popup_window,
                    findViewById(R.id.select_punch_type_popup_layout));
            TextView emptyListMsg = findViewById(R.id.workPunchEmptyListMsg);
            View parentView = layoutInflater.inflate(R.layout.popup_window,
                    findViewById(R.id.popup_window_layout));
            PunchTypeMenu punchTypeMenu = new PunchTypeMenu(GlobalContext.getAppContext());
            punchTypeMenu.show(customView, mainList, roles, emptyListMsg, parentView);
        } else {
            if (roles.contains("ROLE_PUNCH")) {
                String currentUserName = dataStore.getCurrentUserName();
                int currentUserId = dataStore.getUserId(currentUserName);

                // Favourites are fetched again when fewer than five are stored, and the popup is
                // shown right after without waiting for the fetch.
                if (dataStore.getFavButtons(currentUserId).size() < 5) {
                    FavouritesFetcher favouritesFetcher = new FavouritesFetcher(this.context);
                    favouritesFetcher.fetchFavourites();
                }

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                View customView = layoutInflater.inflate(R.layout.popup_window,
                        findViewById(R.id.popup_window_layout));

                TextView emptyListMsg = findViewById(R.id.workPunchEmptyListMsg);

                ReturnTimePopup returnTimePopup = new ReturnTimePopup(context);
                returnTimePopup.show(customView, mainList, emptyListMsg);
            }

            if (roles.contains("ROLE_WORK_NUMBER_PUNCH")) {
                Intent intent = new Intent(context, WorkNumberPunchActivity.class);
                startActivity(intent);
            }

            if (roles.contains("ROLE_FUTURE_PUNCH")) {
                Intent intent = new Intent(context, FuturePunchActivity.class);
                startActivity(intent);
            }

            // A sole ROLE_PUNCH_CORRECTION matches none of the branches above but also gets no
            // toast, so the tap does nothing.
            if (!roles.contains("ROLE_PUNCH") && !roles.contains("ROLE_WORK_NUMBER_PUNCH")
                    && !roles.contains("ROLE_PUNCH_CORRECTION") && !roles.contains("ROLE_FUTURE_PUNCH")) {
                Toast.makeText(context, getString(R.string.you_do_not_have_any_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_punch);

        context = getApplicationContext();
        dataStore = PunchStore.getInstance(context);
        // The formatter is created before selectedDate is set and before any helper uses it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        balanceText = findViewById(R.id.balanceText);
        balanceLabel = findViewById(R.id.balanceLabel);
        emptyListMessage = findViewById(R.id.workPunchEmptyListMsg);
        statusText = findViewById(R.id.workHourOrCurrentStatusText);
        statusLabel = findViewById(R.id.workHourOrCurrentStatusLabel);
        currentDateText = findViewById(R.id.current_date);
        addPunchButton = findViewById(R.id.add_punch_floatingButton);
        punchTypeWrapper = findViewById(R.id.punchTypeWrapper);

        Date date = Calendar.getInstance().getTime();

        // A selection surviving from an earlier instance is kept here, and onResume decides
        // whether to reset it.
        if (selectedDate == null) {
            selectedDate = dateFormat.format(date);
        }

        refreshLayout = findViewById(R.id.swipe_view);
        refreshLayout.setProgressViewOffset(false, 0, 300);
        refreshLayout.setColorSchemeResources(R.color.app_theme_color);

        String currentUserName = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUserName);

        // Marks the current user as logged in within the store.
        dataStore.setLoginState(currentUserId, "true");

        mainList = findViewById(R.id.mainListView);
        drawerLayout = findViewById(R.id.drawerLayout);
        navList = findViewById(R.id.HomeNavList);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once. Then the selected day is synced again,
                // undelivered work-number punches are sent, and incoming punches are synced into
                // mainList.
                refreshLayout.setRefreshing(false);
                new PunchResync(context, selectedDate).resync();
                WorkNumberSyncer workNumberSyncer = new WorkNumberSyncer(WorkPunch.this);
                workNumberSyncer.sendUndeliveredPunches();
                new ReturnTimePopup(context).syncIncomingPunches(mainList);
            }
        });

        // Both strips scroll horizontally. The scroll listeners are added before any adapter is
        // attached.
        dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        dayListView = findViewById(R.id.horizontal_day_list);
        setupDayListScroll();

        punchTypeLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        punchTypeListView = findViewById(R.id.horizontal_punch_type_list);
        setupPunchTypeScroll();

        List<String> roles = getRoles(context);
        // Permissions are fetched again when none are stored or ROLE_PUNCH is missing. The
        // GetNewUserPermission broadcast then sets up the tabs.
        if (roles.size() == 0 || !roles.contains("ROLE_PUNCH")) {
            new UserPermissionFetcher(context).fetchPermissions();
        }

        new TenantConfigurationFetcher(context).fetchTenantConfiguration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // One unregisterReceiver call removes all eight filters that onResume registered for
        // statusReceiver.
        unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The formatter is built again so that a locale changed while paused is used by the
        // helpers called below.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // A pending scroll keeps the day selected elsewhere. Otherwise the screen returns to today
        // and its week.
        if (scrollPending) {
            refreshContent(false);
        } else {
            Date date = Calendar.getInstance().getTime();
            selectedDate = dateFormat.format(date);
            refreshContent(true);
        }

        // dayRows is rebuilt in place after refreshContent has given the same list to
        // DayListAdapter.
        if (!dayRows.isEmpty()) {
            dayRows.clear();
        }

        buildDayRows();

        String currentUserName = dataStore.getCurrentUserName();

        String buttonUpdateStatus = dataStore.getButtonUpdateStatusFromServer(currentUserName);
        ButtonNamesFetcher buttonNamesFetcher;
        // Button names are fetched when none have ever been loaded, or when the stored ISO stamp
        // is more than one day old. A stamp that fails isIsoDateTime starts no fetch.
        if (buttonUpdateStatus.equals("no_button_update_time")) {
            buttonNamesFetcher = new ButtonNamesFetcher(context);
            buttonNamesFetcher.fetchButtonNames();
        } else if (isIsoDateTime(buttonUpdateStatus) && DateTime.parse(buttonUpdateStatus).isBefore(DateTime.now().minusDays(1))) {
            buttonNamesFetcher = new ButtonNamesFetcher(context);
            buttonNamesFetcher.fetchButtonNames();
        }

        requestPunchQueryIfNeeded();

        resumed = true;
        // The same receiver is registered once for each action. statusReceiver switches on the
        // action string to tell them apart.
        registerReceiver(statusReceiver, new IntentFilter("GetWrongPunchInfo"));

        registerReceiver(statusReceiver, new IntentFilter("GetPunchData"));

        registerReceiver(statusReceiver, new IntentFilter("GetCurrentStatus"));

        registerReceiver(statusReceiver, new IntentFilter("GetCurrentUserDetails"));

        registerReceiver(statusReceiver, new IntentFilter("GetBalanceData"));

        registerReceiver(statusReceiver, new IntentFilter("GetNewUserPermission"));

        registerReceiver(statusReceiver, new IntentFilter("GetPunchCorrectionResponse"));

        registerReceiver(statusReceiver, new IntentFilter("GET_FUTURE_PUNCH_RESPONSE"));

        // Runs after the receivers are registered, so any broadcast the sync sends can reach
        // statusReceiver.
        syncDailySummaries();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    /**
     * Updates the screen for each broadcast action. Most actions return after a partial update,
     * and only GET_FUTURE_PUNCH_RESPONSE and GetCurrentUserDetails fall through to a full
     * refreshContent(false) at the end. The onReceive context parameter hides the field, so the
     * broadcast's context is what gets passed on below.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = String.valueOf(intent.getAction());
            Date date = Calendar.getInstance().getTime();
            String currentDate = dateFormat.format(date);

            switch (action) {
                case "GetCurrentStatus":
                    String currentUserName = dataStore.getCurrentUserName();
                    int currentUserId = dataStore.getUserId(currentUserName);
                    // The status is updated only when today is selected and a status is stored.
                    // Otherwise statusText keeps what it shows.
                    if (selectedDate.equals(currentDate) && !dataStore.getCurrentStatus(currentUserId).equals("noStatus")) {
                        String currentStatus = dataStore.getCurrentStatus(currentUserId);
                        SpannableString ss1 = new SpannableString(currentStatus);
                        ss1.setSpan(new RelativeSizeSpan(1f), 0, currentStatus.length(), 0);
                        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, currentStatus.length(), 0);
                        statusText.setText(ss1);
                    }
                    return;
                case "GetBalanceData":
                    if (selectedDate.equals(currentDate)) {
                        // Another day's balance is left alone, because a balance fetch is for the
                        // current day.
                        showBalance(currentDate, context, balanceText, balanceLabel);
                    }
                    return;
                case "GetPunchData":
                    // A full refresh is followed by a second list draw that follows the tab alone.
                    refreshContent(false);
                    refreshMainList();
                    return;
                case "GetWrongPunchInfo":
                    // A wrong-punch notice re-runs the day check and then redraws only the main
                    // list.
                    checkDateAndReset();
                    refreshMainList();
                    return;
                case "GetNewUserPermission":
                    addPunchButton.setImageResource(R.drawable.plus_icon_blue);
                    // The tab strip is shown only for users with ROLE_WORK_NUMBER_PUNCH.
                    if (getRoles(context).contains("ROLE_WORK_NUMBER_PUNCH")) {
                        setupPunchTypeList(context, true, punchTypeListView, punchTypeWrapper, emptyListMessage, currentDateText,
                                statusText, statusLabel, balanceText, balanceLabel, mainList);
                    } else {
                        setupPunchTypeList(context, false, punchTypeListView, punchTypeWrapper, emptyListMessage, currentDateText,
                                statusText, statusLabel, balanceText, balanceLabel, mainList);
                    }
                    refreshMainList();
                    return;
                case "GET_FUTURE_PUNCH_RESPONSE":

                    break;
                case "GetCurrentUserDetails":
                    // The flag makes the refreshContent call at the end of this method recreate
                    // the activity in the stored language.
                    languageChanged = true;

                    break;
                case "GetPunchCorrectionResponse":
                    Toast toast = Toast.makeText(context, R.string.the_punch_has_been_approved_or_locked, Toast.LENGTH_LONG);
                    // The toast is raised 140 pixels above the bottom edge.
                    toast.setGravity(Gravity.BOTTOM, 0, 140);
                    toast.show();
                    return;
                default:
                    return;
            }
            // Reached only through the two break cases. It redraws everything without jumping the
            // day strip to today.
            refreshContent(false);
        }
    };
}
