package fi.melvotra.ta.android.punch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import app.adapters.PunchTypeListAdapter;
import app.auth.ApiClient;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;

/** Opens the main punch screen after a real login and drives it and the screens it opens. */
abstract class PunchScreenTestBase extends AppTestBase {

    /**
     * User key as the store and the fake server take it: company name, '#', then the login email.
     */
    static final String ANNA = "testcompany#anna@testcompany.example";
    /**
     * Punch times with milliseconds and a numeric zone offset, such as a date followed by
     * T08:00:00.000+0200.
     */
    static final String TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    ActivityController<WorkPunch> main;

    @Before
    public void freshProcessState() {
        // The screens share these static fields; here they start as in a new process.
        WorkPunch.scrollPending = false;
        PunchTypeListAdapter.selectedPosition = -10;
        // A device's Spinner ignores setSelection(-1) and reports its first item after layout;
        // Robolectric's stand-in would report position -1 at once unless told to act as a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinnerMode() {
        // Cleared so later test classes in the same JVM get Robolectric's default spinner
        // behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    WorkPunch openMain(Intent afterLogin) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // already in the foreground.
        main = Robolectric.buildActivity(WorkPunch.class, afterLogin).setup();
        idle();
        return main.get();
    }

    /** Opens the screen the app just started; the main screen pauses meanwhile, as on a device. */
    <T extends Activity> T opened(Class<T> type) {
        return opened(main, type);
    }

    /** The opened screen has finished: the main screen comes back. */
    void backToMain() {
        // Only the main screen is resumed here; the screen that was opened is not finished by this
        // call.
        main.resume();
        idle();
    }

    /** Puts punches on the server as another device would, with the logged-in user's token. */
    void serverHas(String path, String listKey, JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) list.put(item);
        // The request carries the device's current time along with the list.
        JSONObject body = new JSONObject().put(listKey, list).put("currentTime", new DateTime().toString(TIME));
        int status = ApiClient.getInstance(app).sendRequest("POST", body, new URL("https://test.punchclock.example" + path)).getResponseCode();
        // Fails here rather than in a later assertion that would only show missing rows.
        assertEquals(200, status);
    }

    /** Ben logged in, with an "in" punch at 08:00 and a work-number punch at 09:00 on the day, on the main screen. */
    WorkPunch benWithPunchAndWorkNumberPunch(LocalDate day) throws Exception {
        Intent next = logIn("testcompany", "ben@testcompany.example", "Ben12345");
        // Posted before openMain so the screen's first sync already finds both punches.
        serverHas("/api/incoming-punches", "punches", punch("b1", 501, day.toDateTime(new LocalTime(8, 0))));
        serverHas("/api/incoming-worknumber-punch/list", "worknumberPunches", new JSONObject().put("id", "w1")
                .put("punchTime", day.toDateTime(new LocalTime(9, 0)).toString(TIME)).put("workNumber", "1001")
                .put("duration", "01:30:00").put("amount", "2"));
        return openMain(next);
    }

    static JSONObject punch(String id, int buttonId, DateTime time) throws Exception {
        // buttonId and multiPunch go as strings, and returnTime as an empty string, not as
        // numbers, booleans or null.
        return new JSONObject().put("id", id).put("buttonId", String.valueOf(buttonId)).put("punchTime", time.toString(TIME))
                .put("returnTime", "").put("multiPunch", "false");
    }

    /** Taps the day in the day strip, which runs from the Monday 13 weeks back. */
    static void tapDay(WorkPunch screen, LocalDate day) {
        RecyclerView days = screen.findViewById(R.id.horizontal_day_list);
        // Example: on a Wednesday, 13 weeks back is a Wednesday and its Monday is 2 days earlier,
        // so today is at position 93 and yesterday at 92.
        int position = Days.daysBetween(new LocalDate().minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY), day).getDays();
        // Only positions on screen have view holders; without the scroll the lookup below returns
        // null for a far day.
        days.scrollToPosition(position);
        idle();
        days.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void tapTab(WorkPunch screen, int position) {
        RecyclerView tabs = screen.findViewById(R.id.horizontal_punch_type_list);
        // Position 0 shows all punches, 1 plain punches and 2 work-number punches, as
        // WorkPunchTest reads them.
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void clickItem(ListView list, int position) {
        // The clicked view is a fresh one from getView, not a child attached to the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Row i of the main screen's punch list, as the list draws it. */
    static View row(WorkPunch screen, int i) {
        ListView list = screen.findViewById(R.id.mainListView);
        // Each call builds a new view, so changing it does not change what the screen shows.
        return list.getAdapter().getView(i, null, list);
    }

    static int rows(WorkPunch screen) {
        ListView list = screen.findViewById(R.id.mainListView);
        // A list that has no adapter yet counts as no rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.button_info)).getText() + " | "
                + ((TextView) row.findViewById(R.id.overview_list_punch_time)).getText();
    }

    static int statusIcon(View row) {
        // The drawable's source resource id, for comparison with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    static void pickTime(int hour, int minute) {
        // The caller must have just opened a time picker; any other latest dialog fails the cast.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickDate(LocalDate date) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0 and Joda months at 1, so March is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return app.getString(id);
    }
}
