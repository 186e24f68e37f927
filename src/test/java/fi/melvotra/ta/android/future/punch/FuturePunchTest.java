/*
 * Drives the future-punch screen from Anna's main punch screen and checks both the data sent to
 * the test server and the data kept in the local store. The screen is opened with openMainAsAnna
 * first and then openFuturePunchScreen, because the second call reads the `main` controller that
 * the first one sets. The dialog helpers depend on Robolectric's latest-dialog and latest-toast
 * shadows, so each helper resets or reads them right after its own click. The first test follows
 * one punch through saving, showing it in the day strip and deleting it. The second walks through
 * the date checks and the one-punch-per-day refusal.
 */
package fi.melvotra.ta.android.future.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.adapters.PunchTypeListAdapter;
import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.EditPunchActivity;
import fi.melvotra.ta.android.punch.WorkPunch;

public class FuturePunchTest extends AppTestBase {

    /**
     * Store key of the logged-in user, written as organization, '#', then email, the same form
     * that PunchStore.getCurrentUserName returns after a login.
     */
    private static final String ANNA = "testcompany#anna@testcompany.example";

    /**
     * Controller of the main screen, set by openMainAsAnna; tests call resume on it to reload the
     * screen after another activity finishes.
     */
    private ActivityController<WorkPunch> main;

    // Robolectric's stand-in Spinner reports setSelection(-1) as a selection of -1; a device keeps
    // the first item selected, as the real selection logic does.
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Clearing the property after each test keeps Robolectric's default Spinner behaviour for
        // the other test classes that run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---------------------------------------------------------------- helpers

    private void openMainAsAnna() {
        // the punch-type choice is process-wide; Anna's screen starts on the punches of the day
        PunchTypeListAdapter.selectedPosition = -10;
        // logIn returns the intent that the login screen would start next, which is the main punch
        // screen for Anna.
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        main = Robolectric.buildActivity(WorkPunch.class, next).setup();
        idle();
    }

    /** "+" opens the punch-type menu (Anna has several roles); its future-punch entry opens the screen. */
    private FuturePunchActivity openFuturePunchScreen() {
        return openFromPunchTypeMenu(main, "ROLE_FUTURE_PUNCH", FuturePunchActivity.class);
    }

    /**
     * Clicking the date field opens a DatePickerDialog. Joda months run 1 to 12 while the dialog
     * counts from 0, so March (3) is sent as 2.
     */
    private static void pickDate(FuturePunchActivity screen, int view, LocalDate d) {
        screen.findViewById(view).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String save(FuturePunchActivity screen) {
        // The toast shadow is reset first, so a null result means the save produced no toast at
        // all, which the tests read as success.
        ShadowToast.reset();
        button(screen.getWindow().getDecorView(), screen.getString(R.string.save)).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private List<List<String>> localPunches(LocalDate day) {
        PunchStore store = PunchStore.getInstance(app);
        // The map values are the stored rows for the user and day; each row is a list of string
        // columns, read by position in the tests.
        return new ArrayList<>(store.getButtonClickRecordsByDate(store.getUserId(store.getCurrentUserName()), day.toString()).values());
    }

    /** Picks the day in the main screen's day strip and returns the list of its punches. */
    private ListView showDay(LocalDate day) {
        RecyclerView days = main.get().findViewById(R.id.horizontal_day_list);
        // The day strip is taken to start on the Monday 13 weeks before today, so a day's adapter
        // position is its day count from that Monday; for example, if today is a Wednesday, that
        // Monday is 93 days back and tomorrow sits at 94.
        LocalDate first = new LocalDate().minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY);
        int position = Days.daysBetween(first, day).getDays();
        // A day beyond the end of the strip would have no view holder, so the position is checked
        // before scrolling.
        assertTrue(position < days.getAdapter().getItemCount());
        days.scrollToPosition(position);
        // Robolectric does no layout by itself; measuring and laying out at a fixed 1080 by 200 px
        // makes the RecyclerView bind the holder for the scrolled-to position, and without it
        // findViewHolderForAdapterPosition would return null.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 200);
        days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.day_list_layout).performClick();
        return main.get().findViewById(R.id.mainListView);
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void futurePunchIsSavedShownInTheDayStripAndDeleted() throws Exception {
        openMainAsAnna();
        LocalDate tomorrow = new LocalDate().plusDays(1);
        FuturePunchActivity screen = openFuturePunchScreen();
        // With no fields touched, the screen saves its defaults, and no toast means no validation
        // message was shown.
        assertNull(save(screen));
        assertTrue(screen.isFinishing());

        List<JSONObject> sent = server.futurePunches(ANNA);
        assertEquals(1, sent.size());
        // The default punch type is the server's button 10; its id is resolved through the test
        // server because the two can differ.
        assertEquals(server.buttonId(10), sent.get(0).getJSONObject("button").getString("id"));
        // The defaults are tomorrow at 08:00 for the punch and the day after at 08:00 for the
        // return; both are formatted in the device's zone with an offset, in the same way the app
        // sends them.
        assertEquals(tomorrow.toDateTime(new LocalTime(8, 0)).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), sent.get(0).getString("punchTime"));
        assertEquals(tomorrow.plusDays(1).toDateTime(new LocalTime(8, 0)).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), sent.get(0).getString("returnTime"));
        List<List<String>> local = localPunches(tomorrow);
        assertEquals(1, local.size());
        // Column 4 of the local row holds the id that the server assigned, so later deletes can
        // reach the server copy; column 14 is expected to read "true" for this punch.
        assertEquals(sent.get(0).getString("id"), local.get(0).get(4));
        assertEquals("true", local.get(0).get(14));

        // Resuming the main screen makes it reload its data, so the saved future punch appears
        // under tomorrow.
        main.resume();
        idle();
        ListView list = showDay(tomorrow);
        assertEquals(1, list.getAdapter().getCount());
        tap(list.getAdapter().getView(0, null, list));
        Intent edit = nextStarted();
        assertEquals(EditPunchActivity.class.getName(), edit.getComponent().getClassName());
        // The started intent is launched by hand, because Robolectric records started activities
        // but does not run them.
        EditPunchActivity editScreen = Robolectric.buildActivity(EditPunchActivity.class, edit).setup().get();
        button(editScreen.getWindow().getDecorView(), editScreen.getString(R.string.delete)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A confirmed delete removes the punch from both the server and the local store.
        assertTrue(server.futurePunches(ANNA).isEmpty());
        assertTrue(localPunches(tomorrow).isEmpty());
    }

    @Test
    public void datesAreCheckedAndASecondPunchOnTheSameDayIsRefused() throws Exception {
        openMainAsAnna();
        LocalDate today = new LocalDate();
        FuturePunchActivity screen = openFuturePunchScreen();
        // The punch date still defaults to tomorrow, so a return on that same day is not after the
        // punch and is refused.
        pickDate(screen, R.id.return_date, today.plusDays(1));
        assertEquals(screen.getString(R.string.return_time_must_be_in_the_future), save(screen));
        pickDate(screen, R.id.return_date, today.plusDays(2));
        // The return is moved two days ahead first, so that the only fault left is a punch set on
        // today.
        pickDate(screen, R.id.future_punch_date, today);
        assertEquals(screen.getString(R.string.punch_time_must_be_in_the_future), save(screen));
        // Neither refused save sent anything, and the screen stays open for another try.
        assertTrue(server.futurePunches(ANNA).isEmpty());
        assertFalse(screen.isFinishing());

        // Tomorrow with a return two days ahead passes, so the screen closes.
        pickDate(screen, R.id.future_punch_date, today.plusDays(1));
        assertNull(save(screen));
        assertTrue(screen.isFinishing());

        main.resume();
        idle();
        // A fresh screen again defaults to tomorrow, the day that already holds a future punch, so
        // the save is refused and nothing is added locally or on the server.
        screen = openFuturePunchScreen();
        assertEquals(screen.getString(R.string.future_punch_exists_for_this_day), save(screen));
        assertFalse(screen.isFinishing());
        assertEquals(1, server.futurePunches(ANNA).size());
        assertEquals(1, localPunches(today.plusDays(1)).size());
    }
}
