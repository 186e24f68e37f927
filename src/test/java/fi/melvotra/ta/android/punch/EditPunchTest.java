/*
 * Opens punches from the main screen's day list in EditPunchActivity and checks which edits are
 * refused and which ones reach the test server. A saved edit changes the server's copy and adds a
 * "PUT" correction, and a delete adds a "DELETE". The refusals cover an unchanged punch, a future
 * time, a missing or blank comment, future punches, and work-number punches, which can be opened
 * only with their own role. The first test depends on the order of its steps, because the delete
 * works on the punch that the edit just changed.
 */
package fi.melvotra.ta.android.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fi.melvotra.ta.android.R;

public class EditPunchTest extends PunchScreenTestBase {

    @Test
    public void editSendsTheCorrectionAndDeleteRemovesThePunch() throws Exception {
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        LocalDate yesterday = new LocalDate().minusDays(1);
        // serverHas seeds the list that the app fetches from that endpoint, so punch p1 on button
        // 501 appears under yesterday once the main screen loads.
        serverHas("/api/incoming-punches", "punches", punch("p1", 501, yesterday.toDateTime(new LocalTime(8, 0))));
        WorkPunch screen = openMain(next);
        tapDay(screen, yesterday);

        tap(row(screen, 0));
        EditPunchActivity edit = opened(EditPunchActivity.class);
        // The null argument stands for the clicked view; setPunchTime opens the time picker, and
        // pickTime answers it with 07:30.
        edit.setPunchTime(null);
        pickTime(7, 30);
        type(edit, R.id.comment, "forgot the card");
        edit.saveEditedPunch(null);
        idle();
        assertTrue(edit.isFinishing());
        backToMain();
        // The server keeps one record per punch, so the correction replaces p1 and does not add a
        // second record.
        JSONObject corrected = server.punches(ANNA).get(0);
        assertEquals(yesterday.toDateTime(new LocalTime(7, 30)).toString(TIME), corrected.getString("punchTime"));
        assertEquals("forgot the card", corrected.getString("comment"));
        assertEquals("PUT", server.corrections(ANNA).get(0).getString("action"));
        // A corrected row shows the type name, then the edited mark and the new time on a second
        // line.
        assertEquals("Sisään\n" + str(R.string.edited) + " | 07:30", rowText(row(screen, 0)));

        tap(row(screen, 0));
        edit = opened(EditPunchActivity.class);
        edit.deletePunchOnClick(null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        backToMain();
        assertTrue(server.punches(ANNA).isEmpty());
        // Correction index 1 is the second one logged, after the PUT.
        assertEquals("DELETE", server.corrections(ANNA).get(1).getString("action"));
        assertEquals(0, rows(screen));
    }

    @Test
    public void editRefusesNoChangeAFutureTimeNoCommentAndFuturePunches() throws Exception {
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        LocalDate yesterday = new LocalDate().minusDays(1);
        // plusWeeks(1).withDayOfWeek(WEDNESDAY) lands 3 to 9 days ahead: from a Sunday it gives
        // the coming Wednesday (3 days), and from a Monday the Wednesday of the following week (9
        // days). The seeded punch is therefore always in the future.
        LocalDate nextWeek = new LocalDate().plusWeeks(1).withDayOfWeek(DateTimeConstants.WEDNESDAY);
        serverHas("/api/incoming-punches", "punches", punch("p1", 501, yesterday.toDateTime(new LocalTime(8, 0))));
        serverHas("/api/incoming-future-punches", "futurePunches", punch("f1", 509, nextWeek.toDateTime(new LocalTime(8, 0))));
        WorkPunch screen = openMain(next);
        tapDay(screen, yesterday);
        tap(row(screen, 0));
        EditPunchActivity edit = opened(EditPunchActivity.class);

        // Saving with nothing changed is refused first.
        edit.saveEditedPunch(null);
        assertEquals(str(R.string.please_edit_a_punch), toast());
        edit.setPunchDate(null);
        // Tomorrow is refused as a future time.
        pickDate(new LocalDate().plusDays(1));
        edit.saveEditedPunch(null);
        assertEquals(str(R.string.punch_time_must_not_be_in_the_future), toast());
        edit.setPunchDate(null);
        // The day before yesterday is a valid time, so the next check reached is the missing
        // comment.
        pickDate(yesterday.minusDays(1));
        edit.saveEditedPunch(null);
        assertEquals(str(R.string.fill_comment), toast());
        // A comment of only spaces counts as empty.
        type(edit, R.id.comment, "  ");
        edit.saveEditedPunch(null);
        assertEquals(str(R.string.fill_comment), toast());
        assertFalse(edit.isFinishing());
        // None of the refused saves sent a correction to the server.
        assertTrue(server.corrections(ANNA).isEmpty());
        // Nothing was saved, so the screen is closed by hand to get back to the main list.
        edit.finish();
        backToMain();

        tapDay(screen, nextWeek);
        tap(row(screen, 0));
        edit = opened(EditPunchActivity.class);
        edit.saveEditedPunch(null);
        // Future punches open in the editor, but saving them is refused.
        assertEquals(str(R.string.can_not_edit_a_future_punch), toast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void workNumberPunchOpensOnlyWithItsRoleAndCannotBeEdited() throws Exception {
        LocalDate yesterday = new LocalDate().minusDays(1);
        // The helper logs in a user holding only the work-number correction role and seeds
        // yesterday with an 08:00 punch and a work-number punch.
        WorkPunch screen = benWithPunchAndWorkNumberPunch(yesterday);
        tapDay(screen, yesterday);
        // Tab 0 is taken to list both punches, with the work-number punch in row 0 and the 08:00
        // punch in row 1.
        tapTab(screen, 0);

        tap(row(screen, 1)); // the 08:00 punch: Ben has no ROLE_PUNCH_CORRECTION
        // Without the matching role, tapping the row starts no activity.
        assertNull(nextStarted());
        tap(row(screen, 0)); // the work-number punch: ROLE_WORKNUMBER_PUNCH_CORRECTION
        EditPunchActivity edit = opened(EditPunchActivity.class);
        edit.saveEditedPunch(null);
        assertEquals(str(R.string.can_not_edit_a_work_number_punch), toast());
        assertFalse(edit.isFinishing());
    }
}
