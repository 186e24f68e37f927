/*
 * Adds a punch for a past day through HistoryPunchActivity. The test goes through the screen's
 * checks in order (missing time, future time, missing or blank comment) and then checks the POST
 * correction on the server and the new row on the main screen. The date starts from the day chosen
 * in the strip, and each refused save leaves the screen open with nothing sent.
 */
package fi.melvotra.ta.android.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.Test;

import fi.melvotra.ta.android.R;

public class HistoryPunchTest extends PunchScreenTestBase {

    @Test
    public void historyPunchIsCheckedThenPostedAndShown() throws Exception {
        WorkPunch screen = openMain(logIn("testcompany", "anna@testcompany.example", "Anna1234"));
        LocalDate yesterday = new LocalDate().minusDays(1);
        tapDay(screen, yesterday);
        // Entry 1 of the "+" menu opens the history punch screen.
        clickItem(plus(screen), 1); // add a history punch
        HistoryPunchActivity history = opened(HistoryPunchActivity.class);
        // The date field starts on the day that was selected in the main screen's strip.
        assertEquals(yesterday.toString("dd.MM.yyyy"), text(history, R.id.punch_date_in_history));
        ((Spinner) history.findViewById(R.id.drop_down_punch_list)).setSelection(1); // Ulos
        idle();

        // The date is set but no time is, so the first refusal asks for the time.
        history.saveHistoryPunch(null);
        assertEquals(str(R.string.please_fill_punch_time), toast());
        history.setPunchDate(null);
        // Tomorrow at 16:00 is in the future and is refused.
        pickDate(new LocalDate().plusDays(1));
        history.setPunchTime(null);
        pickTime(16, 0);
        history.saveHistoryPunch(null);
        assertEquals(str(R.string.punch_time_must_not_be_in_the_future), toast());
        history.setPunchDate(null);
        // Moving back to yesterday keeps the 16:00 time, so the comment is the only thing left
        // missing.
        pickDate(yesterday);
        history.saveHistoryPunch(null);
        assertEquals(str(R.string.fill_comment), toast());
        // A single space is treated as no comment.
        type(history, R.id.comment_in_history, " ");
        history.saveHistoryPunch(null);
        assertEquals(str(R.string.fill_comment), toast());
        assertFalse(history.isFinishing());
        assertTrue(server.punches(ANNA).isEmpty());

        type(history, R.id.comment_in_history, "left without punching");
        history.saveHistoryPunch(null);
        idle();
        assertTrue(history.isFinishing());
        backToMain();
        JSONObject added = server.punches(ANNA).get(0);
        // The Ulos entry selected in the spinner maps to button 502.
        assertEquals("502", added.getJSONObject("button").getString("id"));
        assertEquals(yesterday.toDateTime(new LocalTime(16, 0)).toString(TIME), added.getString("punchTime"));
        // A history punch is logged as a new punch (POST), while an edit is logged as a PUT.
        assertEquals("POST", server.corrections(ANNA).get(0).getString("action"));
        assertEquals(1, rows(screen));
        assertEquals("Ulos\n" + str(R.string.edited) + " | 16:00", rowText(row(screen, 0)));
    }
}
