/*
 * Checks the main punch screen against data put on the fake server before the screen first loads:
 * the day strip, the status and balance texts, the punch list with its status icons, the drawer
 * links, and the punch-type tabs shown for a user with the work-number role. Each test logs in
 * through the shared base, posts punches with that session, opens the main screen, and then taps
 * days, tabs or the drawer. Screens the app starts are read from `nextStarted()` as intents; they
 * are built only where the test has to drive them.
 */
package fi.melvotra.ta.android.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import java.lang.reflect.Field;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.settings.SettingsActivity;

public class WorkPunchTest extends PunchScreenTestBase {

    @Test
    public void showsTheDaysPunchesWorkTimeAndBalanceFromTheServer() throws Exception {
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        LocalDate yesterday = new LocalDate().minusDays(1);
        // Two punches yesterday, 08:00 with button 501 and 16:30 with button 502; the day's total
        // of 8 h 30 min and the balance below both come from this pair.
        serverHas("/api/incoming-punches", "punches", punch("y1", 501, yesterday.toDateTime(new LocalTime(8, 0))),
                punch("y2", 502, yesterday.toDateTime(new LocalTime(16, 30))));
        WorkPunch screen = openMain(next);

        assertEquals("Anna Virtanen", text(screen, R.id.navHeaderUserNameLong));
        assertEquals("anna@testcompany.example", text(screen, R.id.navHeaderEmailAddress));
        assertEquals("testcompany", text(screen, R.id.navHeaderCompanyName));
        RecyclerView days = screen.findViewById(R.id.horizontal_day_list);
        // 98 entries: the 13 whole weeks from the Monday 13 weeks back, plus the 7 days of the
        // current week.
        assertEquals(13 * 7 + 7, days.getAdapter().getItemCount());
        // Anna has no work-number role, so the punch-type tabs stay hidden; for Ben they are
        // visible.
        assertEquals(View.GONE, screen.findViewById(R.id.punchTypeWrapper).getVisibility());
        // today: the current status and the balance (8.5 h worked yesterday - 7.5 h = 1 h)
        assertEquals(str(R.string.status_current_label), text(screen, R.id.workHourOrCurrentStatusLabel));
        assertEquals("Ulos", text(screen, R.id.workHourOrCurrentStatusText));
        assertEquals(str(R.string.balance), text(screen, R.id.balanceLabel));
        // The server keeps the balance in seconds, so one hour is 3600.
        assertEquals(3600, server.balance(ANNA));
        assertEquals("1 h 0 min", text(screen, R.id.balanceText));
        // Today has no punches, so the list is empty; `rows()` also gives 0 while the list has no
        // adapter yet.
        assertEquals(0, rows(screen));

        tapDay(screen, yesterday);
        assertEquals(str(R.string.work_for_a_day), text(screen, R.id.workHourOrCurrentStatusLabel));
        assertEquals("8 h 30 min", text(screen, R.id.workHourOrCurrentStatusText));
        assertEquals(str(R.string.balance_for_a_day), text(screen, R.id.balanceLabel));
        assertEquals("1 h 0 min", text(screen, R.id.balanceText));
        assertEquals(2, rows(screen));
        // Rows run newest first: the 16:30 punch is row 0 and the 08:00 punch is row 1.
        assertEquals("Ulos | 16:30", rowText(row(screen, 0)));
        assertEquals("Sisään | 08:00", rowText(row(screen, 1)));

        ListView drawer = screen.findViewById(R.id.HomeNavList);
        // Drawer item 1 starts the overview and item 2 starts settings; only the intents are
        // checked, and neither screen is built.
        clickItem(drawer, 1);
        assertEquals(OverviewActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickItem(drawer, 2);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachWeekWithFuturePunchesIsAddedToTheDayStripOnce() throws Exception {
        // The Tuesday of next week, so every punch below is a future punch.
        LocalDate tuesday = new LocalDate().plusWeeks(1).withDayOfWeek(DateTimeConstants.TUESDAY);
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        // Same week number one year on, so this punch falls in a week that is not next to next
        // week.
        LocalDate nextYear = tuesday.withWeekyear(tuesday.getWeekyear() + 1); // same week number
        serverHas("/api/incoming-future-punches", "futurePunches", punch("f1", 509, tuesday.toDateTime(new LocalTime(8, 0))),
                punch("f2", 509, tuesday.plusDays(1).toDateTime(new LocalTime(8, 0))),
                punch("f3", 509, nextYear.toDateTime(new LocalTime(8, 0))));
        WorkPunch screen = openMain(next);

        RecyclerView days = screen.findViewById(R.id.horizontal_day_list);
        // f1 and f2 are Tuesday and Wednesday of one week, which adds 7 days only once; f3 adds
        // its own week, giving 98 + 7 + 7 = 112.
        assertEquals(13 * 7 + 7 + 7 + 7, days.getAdapter().getItemCount());
        // Next week fills positions 98 to 104 and next year's week fills 105 to 111, so 106 is
        // that week's Tuesday; the second comma-separated field of its row is the date.
        assertEquals(nextYear.toString(), screen.dayRows.get(13 * 7 + 7 + 7 + 1).split(",")[1]);
        tapDay(screen, tuesday);
        // The strip is on Tuesday, so only f1 is listed; f2 belongs to Wednesday.
        assertEquals(1, rows(screen));
        assertEquals("Loma | 08:00", rowText(row(screen, 0)));
    }

    @Test
    public void aClockChangeInTheLast13WeeksLosesNoDay() throws Exception {
        // Clocks go forward 14 days back, so one day in the strip is 23 hours long; the strip must
        // still count 98 days.
        clocksGoForwardOn(new LocalDate().minusDays(14));
        LocalDate today = new LocalDate();
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        serverHas("/api/incoming-punches", "punches", punch("t1", 501, today.toDateTime(new LocalTime(12, 0))),
                punch("t2", 502, today.toDateTime(new LocalTime(12, 1))));
        WorkPunch screen = openMain(next);

        assertEquals(13 * 7 + 7, ((RecyclerView) screen.findViewById(R.id.horizontal_day_list)).getAdapter().getItemCount());
        // the first daily-sum sync runs through today
        PunchStore store = PunchStore.getInstance(app);
        // Punches at 12:00 and 12:01 give one minute, which is stored for today as the text "60".
        assertEquals("60", store.getDailySumsWorkTime(store.getUserId(store.getCurrentUserName()), today.toString()));
    }

    @Test
    public void pullToRefreshSendsAPunchMadeOffline() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app is offline; the original network info is kept so it can
        // be restored at the refresh step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The first "+" entry opens the button popup, and its first button opens the new-punch
        // screen; `saveNewPunch(null)` saves as the save button would.
        clickItem(plus(screen), 0);
        clickItem(buttonPopupList(R.id.allLogList), 0);
        opened(NewPunchActivity.class).saveNewPunch(null);
        idle();
        backToMain();
        // While the punch is stored only on the device, its row shows the gray icon and the server
        // has no punch.
        assertEquals(R.drawable.status_gray, statusIcon(row(screen, 0)));
        assertTrue(server.punches(ANNA).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        pullToRefresh(screen);
        // After the pull-down refresh sends the stored punch, the icon turns green and the server
        // has it under button 501.
        assertEquals(R.drawable.status_green, statusIcon(row(screen, 0)));
        assertEquals(1, server.punches(ANNA).size());
        assertEquals("501", server.punches(ANNA).get(0).getJSONObject("button").getString("id"));
    }

    @Test
    public void workNumberRoleShowsTabsForAllPunchesSummaryAndWorkNumbers() throws Exception {
        LocalDate yesterday = new LocalDate().minusDays(1);
        WorkPunch screen = benWithPunchAndWorkNumberPunch(yesterday);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.punchTypeWrapper).getVisibility());

        tapDay(screen, yesterday);
        // Tab 2 lists work-number punches, tab 0 lists punches and work-number punches together,
        // and tab 1 lists punches only.
        tapTab(screen, 2);
        assertEquals(1, rows(screen));
        // The work-number row starts with the name the favourites give number 1001, then a line
        // break, then the number.
        assertTrue(rowText(row(screen, 0)).startsWith("Installation\n1001"));
        tapTab(screen, 0);
        assertEquals(2, rows(screen));
        tapTab(screen, 1);
        assertEquals(1, rows(screen));
        assertEquals("In | 08:00", rowText(row(screen, 0)));
    }

    /**
     * `SwipeRefreshLayout` has no public way to fire its listener, so the private `mListener`
     * field is read by reflection; renaming that field in the library would break this helper.
     */
    private static void pullToRefresh(WorkPunch screen) throws Exception {
        // the listener the screen gave its SwipeRefreshLayout, as a pull-down gesture calls it
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_view))).onRefresh();
        idle();
    }
}
