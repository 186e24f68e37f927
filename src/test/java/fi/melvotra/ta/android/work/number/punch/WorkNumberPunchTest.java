/*
 * Drives Ben's work-number punch screen and the main screen's work-number tab against the fake
 * server. Helpers log Ben in but leave building the main screen to each test, so a test can post
 * data first and have the first fetch load it. Tests fill the form, pick date and time in the
 * screen's own pickers, press send, and check the server, the local store and any toast. The
 * checks cover validation order, refusing a second punch at the same time on the device and on the
 * server, favourite work numbers, and deletion limited by how old the punch is.
 */
package fi.melvotra.ta.android.work.number.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.auth.ApiClient;
import app.database.PunchDetailsBuilder;
import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.EditPunchActivity;
import fi.melvotra.ta.android.punch.WorkPunch;

public class WorkNumberPunchTest extends AppTestBase {

    /**
     * Ben's user key in the form the fake server and the store use: company, "#", then email.
     */
    private static final String BEN = "testcompany#ben@testcompany.example";

    /**
     * Built by `logInAsBen` but set up only by `openMain`, so `main.resume()` can later bring it
     * back after a screen finishes.
     */
    private ActivityController<WorkPunch> main;
    private PunchStore store;

    // ---------------------------------------------------------------- helpers

    private void logInAsBen() {
        // The login first, so the store below already holds Ben's session and user.
        Intent next = logIn("testcompany", "ben@testcompany.example", "Ben12345");
        store = PunchStore.getInstance(app);
        // Only built here and not set up; the first data fetch runs in `openMain`.
        main = Robolectric.buildActivity(WorkPunch.class, next);
    }

    private void openMain() {
        // `setup()` runs create, start and resume, which starts the first fetch; `idle()` lets its
        // queued work finish.
        main.setup();
        idle();
    }

    /** "+" opens the punch-type menu (Ben has several roles); its work-number entry opens the screen. */
    private WorkNumberPunchActivity openWorkNumberScreen() {
        // Ben has several roles, so "+" opens a menu of punch types first; the entry is found by
        // its role name.
        return openFromPunchTypeMenu(main, "ROLE_WORK_NUMBER_PUNCH", WorkNumberPunchActivity.class);
    }

    /** Picks the punch date and time in the screen's own pickers (Ben has WORKNUMBER_PUNCH_CORRECTION). */
    private static void pickTime(WorkNumberPunchActivity screen, DateTime t) {
        // The date picker comes first; its month is zero-based, so Joda's month is lowered by one.
        screen.findViewById(R.id.work_number_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(t.getYear(), t.getMonthOfYear() - 1, t.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The time is picked after the date, through the time field's own dialog.
        screen.findViewById(R.id.work_number_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(t.getHourOfDay(), t.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String send(WorkNumberPunchActivity screen) {
        // The toasts are reset first, so a null result means this send showed no toast at all,
        // which is how a success is recognised.
        ShadowToast.reset();
        screen.findViewById(R.id.send_work_number_punch_button).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private List<List<String>> localWorkNumberPunches(LocalDate day) {
        int id = store.getUserId(store.getCurrentUserName());
        // The store maps each punch to a list of fields; as the tests read them, index 0 is the
        // name, 1 the send status and 4 the id.
        return new ArrayList<>(store.getWorkNumberButtonClicks(id, day.toString()).values());
    }

    /** A punch Ben made elsewhere (the web), sent with the app's own session. */
    private void postElsewhere(String path, JSONObject body) throws Exception {
        // Uses the app's own `ApiClient` session, so the fake server files the data under Ben as
        // if he had punched elsewhere.
        HttpURLConnection c = ApiClient.getInstance(app).sendRequest("POST", body, new URL("https://dev.timeapp.example" + path));
        assertEquals(200, c.getResponseCode());
    }

    private static String iso(DateTime t) {
        // The same timestamp pattern the app sends, so `punchTime` values can be compared as
        // strings.
        return t.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /** Selects the main screen's work-number tab (the third punch-type tab). */
    private ListView workNumberTab() {
        RecyclerView tabs = main.get().findViewById(R.id.horizontal_punch_type_list);
        // Robolectric does not lay out this `RecyclerView` by itself, so without the forced layout
        // there would be no view holder at position 2.
        layOut(tabs);
        // The click goes to the inner layout, which is the view with the tab's click handler.
        tabs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.horizontal_punch_type_layout).performClick();
        return main.get().findViewById(R.id.mainListView);
    }

    /** Picks the day in the main screen's day strip, then the work-number tab. */
    private ListView showWorkNumberPunchesOf(LocalDate day) {
        RecyclerView days = main.get().findViewById(R.id.horizontal_day_list);
        // The strip starts on the Monday 13 weeks back, so the position is the number of days from
        // that Monday; yesterday, for example, is position 98 − 7 + weekday offset.
        LocalDate first = new LocalDate().minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY);
        int position = Days.daysBetween(first, day).getDays();
        days.scrollToPosition(position);
        // Scrolling alone does not bind the target row, so the list is laid out before the holder
        // is looked up.
        layOut(days);
        days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.day_list_layout).performClick();
        return workNumberTab();
    }

    private static void layOut(RecyclerView list) {
        // A fixed 1080 by 200 size in `EXACTLY` mode gives the list room to bind rows, including
        // the scrolled-to one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
    }

    /** Taps the day's work-number punch, then Delete and Yes in the edit screen the tap opens. */
    private String deleteFromEditScreen(LocalDate day) {
        ListView list = showWorkNumberPunchesOf(day);
        // The flow assumes the day has exactly one work-number punch, so row 0 is the one deleted.
        assertEquals(1, list.getAdapter().getCount());
        tap(list.getAdapter().getView(0, null, list));
        Intent edit = nextStarted();
        assertEquals(EditPunchActivity.class.getName(), edit.getComponent().getClassName());
        EditPunchActivity screen = Robolectric.buildActivity(EditPunchActivity.class, edit).setup().get();
        button(screen.getWindow().getDecorView(), screen.getString(R.string.delete)).performClick();
        // The reset comes just before confirming, so the returned toast comes only from the
        // delete, and null means no refusal.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void workNumberPunchIsSentMarkedDeliveredAndShownOnWorkNumberTab() throws Exception {
        // Ben starts with no work-number punches; the form is filled without picking a time, so
        // the current time is used.
        logInAsBen();
        openMain();
        WorkNumberPunchActivity screen = openWorkNumberScreen();
        type(screen, R.id.work_name, "Testing");
        type(screen, R.id.work_number, "4711");
        type(screen, R.id.durationOrNumberInfo, "3");
        // With valid input the screen finishes at once on send.
        screen.findViewById(R.id.send_work_number_punch_button).performClick();
        assertTrue(screen.isFinishing());
        // The main screen comes back from the pause that opening the work-number screen caused,
        // and its refresh runs before the checks.
        main.resume();
        idle();

        List<JSONObject> sent = server.workNumberPunches(BEN);
        assertEquals(1, sent.size());
        assertEquals("4711", sent.get(0).getString("workNumber"));
        // The entry is in amount mode by default, so 3 goes out as the amount and the duration is
        // sent as zero.
        assertEquals("3", sent.get(0).getString("amount"));
        assertEquals("00:00:00", sent.get(0).getString("duration"));
        List<List<String>> local = localWorkNumberPunches(new LocalDate());
        assertEquals(1, local.size());
        assertEquals("Testing", local.get(0).get(0));
        assertEquals("OK", local.get(0).get(1));
        // The local copy is marked OK and keeps the same id the server received, which the later
        // delete uses.
        assertEquals(sent.get(0).getString("id"), local.get(0).get(4));

        ListView list = workNumberTab();
        assertEquals(1, list.getAdapter().getCount());
        // Tab items are comma-joined strings that begin with name and status.
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Testing,OK,"));
    }

    @Test
    public void checksRunInOrderAndAPunchAtAStoredTimeIsRefused() throws Exception {
        logInAsBen();
        openMain();
        DateTime yesterdayNoon = new LocalDate().minusDays(1).toDateTime(new LocalTime(12, 0));
        WorkNumberPunchActivity screen = openWorkNumberScreen();
        // Tomorrow's time is set first, so only the number checks can fail on the next two sends;
        // these show the order of the checks.
        pickTime(screen, new DateTime().plusDays(1));
        assertEquals(screen.getString(R.string.fill_work_number), send(screen));
        type(screen, R.id.work_number, "7");
        // One character fails the 2 to 20 length check before the time is looked at.
        assertEquals(screen.getString(R.string.fill_work_number_between_2_and_20_char), send(screen));
        type(screen, R.id.work_number, "4711");
        // With a valid number, the future time is the next refusal.
        assertEquals(screen.getString(R.string.punch_time_must_not_be_in_the_future), send(screen));
        pickTime(screen, yesterdayNoon.minusDays(2));
        // Three days back at noon is 60 to 84 hours ago, beyond the 48 shown between the two
        // message parts; yesterday noon, 12 to 36 hours back, passes.
        assertEquals(screen.getString(R.string.history_work_number_punch_not_possible_part_one) + "48"
                + screen.getString(R.string.history_work_number_punch_not_possible_part_two), send(screen));
        assertTrue(server.workNumberPunches(BEN).isEmpty());
        assertFalse(screen.isFinishing());

        pickTime(screen, yesterdayNoon);
        ((RadioButton) screen.findViewById(R.id.duration)).performClick();
        screen.findViewById(R.id.durationOrNumberInfo).performClick();
        TimePickerDialog duration = (TimePickerDialog) ShadowDialog.getLatestDialog();
        duration.updateTime(1, 30);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.findViewById(R.id.work_number_time).performClick();
        ShadowDialog.getLatestDialog().cancel(); // a reopened, cancelled time picker keeps the picked time
        idle();
        // This send shows no toast, so every check passed.
        assertNull(send(screen));
        assertTrue(screen.isFinishing());
        JSONObject sent = server.workNumberPunches(BEN).get(0);
        assertEquals(iso(yesterdayNoon), sent.getString("punchTime"));
        assertEquals("01:30:00", sent.getString("duration"));
        assertEquals("0", sent.getString("amount"));

        // a second punch at the same time is refused on the device
        main.resume();
        idle();
        screen = openWorkNumberScreen();
        type(screen, R.id.work_number, "4712");
        pickTime(screen, yesterdayNoon);
        assertEquals(screen.getString(R.string.history_work_number_punch_already_exists), send(screen));
        assertEquals(1, server.workNumberPunches(BEN).size());
        assertEquals(1, localWorkNumberPunches(yesterdayNoon.toLocalDate()).size());
    }

    @Test
    public void serverRefusesAPunchAtATimeItAlreadyHas() throws Exception {
        logInAsBen();
        openMain();
        DateTime yesterdayNoon = new LocalDate().minusDays(1).toDateTime(new LocalTime(12, 0));
        // Posted after the first fetch, so the device does not have this punch; the refusal below
        // must come from the server's answer.
        postElsewhere("/api/incoming-worknumber-punch/list", new JSONObject().put("worknumberPunches", new JSONArray().put(
                new JSONObject().put("id", UUID.randomUUID().toString()).put("punchTime", iso(yesterdayNoon))
                        .put("workNumber", "1002").put("duration", "01:00:00").put("amount", "0"))));

        WorkNumberPunchActivity screen = openWorkNumberScreen();
        type(screen, R.id.work_number, "4711");
        pickTime(screen, yesterdayNoon);
        assertEquals(screen.getString(R.string.history_work_number_punch_already_exists), send(screen));
        assertEquals(1, server.workNumberPunches(BEN).size());
        assertEquals("1002", server.workNumberPunches(BEN).get(0).getString("workNumber"));
        // Nothing was stored locally for that day, so the refused punch left no trace on the
        // device.
        assertTrue(localWorkNumberPunches(yesterdayNoon.toLocalDate()).isEmpty());
    }

    @Test
    public void favouritesAreLoadedIntoSuggestionsAndANewOneIsSentAndStored() throws Exception {
        logInAsBen();
        openMain();
        WorkNumberPunchActivity screen = openWorkNumberScreen();
        // Ben's favourite list, fetched at login, holds one pair: number 1001 named
        // "Installation".
        int id = store.getUserId(store.getCurrentUserName());
        List<PunchDetailsBuilder> favourites = store.getFavWorkNumbers(id);
        assertEquals(1, favourites.size());
        assertEquals("1001", favourites.get(0).getFirstValue());
        assertEquals("Installation", favourites.get(0).getSecondValue());
        AutoCompleteTextView name = screen.findViewById(R.id.work_name);
        AutoCompleteTextView number = screen.findViewById(R.id.work_number);
        // Both suggestion lists are filled from the favourites: names for the name field and
        // numbers for the number field.
        assertEquals("Installation", name.getAdapter().getItem(0));
        assertEquals("1001", number.getAdapter().getItem(0));

        CheckBox favourite = screen.findViewById(R.id.save_favorite_work_number_checkbox);
        type(screen, R.id.work_name, "Installation");
        type(screen, R.id.work_number, "1001");
        // The checkbox stays disabled for a name and number pair that is already a favourite, and
        // is enabled for a new one.
        assertFalse(favourite.isEnabled());
        type(screen, R.id.work_name, "Testing");
        type(screen, R.id.work_number, "4711");
        assertTrue(favourite.isEnabled());
        favourite.performClick();
        assertNull(send(screen));

        // The server keeps favourites as a map from number to name.
        assertEquals("Testing", server.favoriteWorkNumbers(BEN).get("4711"));
        favourites = store.getFavWorkNumbers(id);
        assertEquals(2, favourites.size());
        // The new favourite is appended after the existing one, at index 1.
        assertEquals("4711", favourites.get(1).getFirstValue());
        assertEquals("Testing", favourites.get(1).getSecondValue());
    }

    @Test
    public void fetchedWorkNumberPunchIsDeletedOnlyWithinTheTenantsHours() throws Exception {
        logInAsBen();
        // The main screen is only built here and not set up, so the data below exists before the
        // first fetch.
        DateTime yesterdayNoon = new LocalDate().minusDays(1).toDateTime(new LocalTime(12, 0));
        DateTime threeDaysAgo = yesterdayNoon.minusDays(2);
        // work-number punches come only after punches: PunchFetcher skips them when it finds none
        postElsewhere("/api/incoming-punches", new JSONObject().put("punches", new JSONArray().put(
                new JSONObject().put("id", UUID.randomUUID().toString()).put("buttonId", "501")
                        .put("punchTime", iso(yesterdayNoon.minusHours(4))).put("returnTime", "").put("multiPunch", "false"))));
        // One punch 12 to 36 hours back and one 60 to 84 hours back, on either side of the 48-hour
        // limit the messages show.
        JSONArray wn = new JSONArray();
        for (DateTime t : new DateTime[]{yesterdayNoon, threeDaysAgo}) {
            wn.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("punchTime", iso(t))
                    .put("workNumber", "1001").put("duration", "01:00:00").put("amount", "0"));
        }
        postElsewhere("/api/incoming-worknumber-punch/list", new JSONObject().put("worknumberPunches", wn));
        // The first fetch loads both work-number punches, which were posted after the ordinary
        // punch.
        openMain();

        List<List<String>> recent = localWorkNumberPunches(yesterdayNoon.toLocalDate());
        assertEquals(1, recent.size());
        // The fetched punch gets the name "Installation" from the favourite for 1001.
        assertEquals("Installation", recent.get(0).get(0));
        assertEquals(1, localWorkNumberPunches(threeDaysAgo.toLocalDate()).size());

        // the old one: refused on the device
        String old = localWorkNumberPunches(threeDaysAgo.toLocalDate()).get(0).get(4);
        // The old punch is refused on the device, with 48 placed between the two message parts.
        assertEquals(app.getString(R.string.delete_work_number_punch_not_possible_part_one) + "48"
                + app.getString(R.string.delete_work_number_punch_not_possible_part_two), deleteFromEditScreen(threeDaysAgo.toLocalDate()));
        // Both punches are still on the server and the old one is still stored locally.
        assertEquals(2, server.workNumberPunches(BEN).size());
        assertEquals(1, localWorkNumberPunches(threeDaysAgo.toLocalDate()).size());

        // The recent punch is deleted with no toast; only the old punch, by its id, stays on the
        // server.
        assertNull(deleteFromEditScreen(yesterdayNoon.toLocalDate()));
        assertEquals(1, server.workNumberPunches(BEN).size());
        assertEquals(old, server.workNumberPunches(BEN).get(0).getString("id"));
        assertTrue(localWorkNumberPunches(yesterdayNoon.toLocalDate()).isEmpty());
    }
}
