/*
 * Punches through the "+" menu and NewPunchActivity and checks what the test server receives and
 * how the main list shows each punch. The path runs from the menu to a button popup (favourites or
 * all buttons) and then to a save, after which backToMain returns to the list. The tests cover
 * normal delivery, Latin digits under an Arabic default locale, the return-time rules for types
 * that ask for one, and a button the server no longer knows. The tests that touch global state,
 * the default locale and the network shadow, put it back inside the test.
 */
package fi.melvotra.ta.android.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.ListView;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Locale;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;

public class PunchByTypeTest extends PunchScreenTestBase {

    @Test
    public void punchIsStoredSentAndShownDelivered() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        ListView menu = plus(screen);
        assertEquals(3, menu.getAdapter().getCount()); // punch, history punch, future punch
        clickItem(menu, 0);
        // Anna has 4 favourite buttons, and the full list shows 9.
        assertEquals(4, buttonPopupList(R.id.favouriteList).getAdapter().getCount());
        ListView all = buttonPopupList(R.id.allLogList);
        assertEquals(9, all.getAdapter().getCount());
        // Entry 0 of the full list is Sisään, which the server knows as button 501.
        clickItem(all, 0);
        NewPunchActivity newPunch = opened(NewPunchActivity.class);
        // The return-time switch is hidden for a type that does not ask for a return time.
        assertEquals(View.GONE, newPunch.findViewById(R.id.return_time_confirmation_switch).getVisibility());
        newPunch.saveNewPunch(null);
        idle();
        assertTrue(newPunch.isFinishing());
        backToMain();

        List<JSONObject> sent = server.punches(ANNA);
        assertEquals(1, sent.size());
        assertEquals("501", sent.get(0).getJSONObject("button").getString("id"));
        assertEquals(1, rows(screen));
        assertTrue(rowText(row(screen, 0)).startsWith("Sisään | "));
        // A green status icon marks a punch the server accepted.
        assertEquals(R.drawable.status_green, statusIcon(row(screen, 0)));
    }

    @Test
    public void punchTimeIsSentWithLatinDigitsInAnArabicLocale() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        // The default locale is saved and put back in the finally block, so the Arabic locale
        // cannot leak into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG")); // writes numbers with Arabic-Indic digits
        try {
            clickItem(plus(screen), 0);
            clickItem(buttonPopupList(R.id.allLogList), 0);
            opened(NewPunchActivity.class).saveNewPunch(null);
            idle();
        } finally {
            Locale.setDefault(before);
        }
        PunchStore store = PunchStore.getInstance(app);
        // the punch time as kept and sent; the server takes ISO times in Latin digits
        String punchTime = store.getButtonClickRecords(store.getUserId(store.getCurrentUserName())).get("1").get(2);
        // The punch time is passed as the assertion message, so a failure shows the digits that
        // were actually stored.
        assertTrue(punchTime, punchTime.matches("\\p{ASCII}+"));
    }

    @Test
    public void returnTimeMustBeFilledAndInTheFuture() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        clickItem(plus(screen), 0);
        clickItem(buttonPopupList(R.id.favouriteList), 2); // Lounas, which asks for a return time
        NewPunchActivity newPunch = opened(NewPunchActivity.class);
        // Turning the switch on makes the return time required.
        newPunch.findViewById(R.id.return_time_confirmation_switch).performClick();

        newPunch.saveNewPunch(null);
        assertEquals(str(R.string.fill_return_time), toast());
        newPunch.setReturnDate(null);
        // A return date and time of yesterday at 12:00 is in the past and is refused.
        pickDate(new LocalDate().minusDays(1));
        newPunch.setReturnTime(null);
        pickTime(12, 0);
        newPunch.saveNewPunch(null);
        assertEquals(str(R.string.return_time_must_be_in_the_future), toast());
        assertFalse(newPunch.isFinishing());

        // a type without a return time drops the switched-on return time
        ((Spinner) newPunch.findViewById(R.id.punch_name_list_spinner)).setSelection(0); // Sisään
        idle();
        newPunch.saveNewPunch(null);
        idle();
        assertTrue(newPunch.isFinishing());
        backToMain();
        assertEquals("501", server.punches(ANNA).get(0).getJSONObject("button").getString("id"));
        // The Sisään punch was sent without the return time that was switched on earlier.
        assertTrue(server.punches(ANNA).get(0).isNull("returnTime"));

        clickItem(plus(screen), 0);
        clickItem(buttonPopupList(R.id.favouriteList), 2);
        newPunch = opened(NewPunchActivity.class);
        newPunch.findViewById(R.id.return_time_confirmation_switch).performClick();
        // The time is set before the date; the order does not matter here, since both must be
        // filled before the save.
        newPunch.setReturnTime(null);
        pickTime(12, 0);
        LocalDate tomorrow = new LocalDate().plusDays(1);
        newPunch.setReturnDate(null);
        pickDate(tomorrow);
        newPunch.saveNewPunch(null);
        idle();
        backToMain();
        JSONObject sent = server.punches(ANNA).get(1);
        assertEquals("503", sent.getJSONObject("button").getString("id"));
        // The return time is compared as an instant, by parsing it with the TIME pattern, so the
        // test does not depend on how the offset is written.
        assertEquals(tomorrow.toDateTime(new LocalTime(12, 0)).getMillis(), DateTimeFormat.forPattern(TIME).parseMillis(sent.getString("returnTime")));
        assertTrue(rowText(row(screen, 0)).startsWith("Lounas\n" + str(R.string.return_time) + " "
                + tomorrow.toString("dd.MM.yyyy") + " " + str(R.string.return_at) + " 12:00"));
    }

    @Test
    public void buttonTheServerDoesNotKnowComesBackAsAnError() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        // a button the server has removed since the app fetched its list
        PunchStore store = PunchStore.getInstance(app);
        int user = store.getUserId(store.getCurrentUserName());
        // Button 599 is added only to the local list, so the server does not know it.
        store.saveAllButton(user, "Vanha", "599", "false", "0", "19", "OUT");
        // the first punch waits offline, so both go in one batch with the same error message
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline, so the first punch is
        // only queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int i = 0; i < 2; i++) {
            // The network is restored before the second punch, so both punches go out in one send
            // and come back with the same error.
            if (i == 1) shadowOf(connectivity).setActiveNetworkInfo(network);
            clickItem(plus(screen), 0);
            ListView all = buttonPopupList(R.id.allLogList);
            // The locally added button was appended last, so it is the final entry of the full
            // list.
            clickItem(all, all.getAdapter().getCount() - 1);
            opened(NewPunchActivity.class).saveNewPunch(null);
            idle();
            backToMain();
        }

        // The server stored neither punch.
        assertTrue(server.punches(ANNA).isEmpty());
        for (int i = 0; i < 2; i++) {
            assertTrue(rowText(row(screen, i)).startsWith("Vanha\n" + str(R.string.error) + " | "));
            // A red icon marks a punch the server refused.
            assertEquals(R.drawable.status_red, statusIcon(row(screen, i)));
        }
        // The count is back to nine, so the locally added button is no longer in the list.
        assertEquals(9, store.getAllButtons(user).size()); // the button list was fetched again
    }
}
