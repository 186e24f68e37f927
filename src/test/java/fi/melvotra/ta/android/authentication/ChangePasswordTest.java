/*
 * Drives the change-password screen opened from settings, using the SettingsTestBase helpers
 * openSettings, clickOn and ANNA, and checks the result on StubServer. A valid change is stored on
 * the server and finishes the screen. Local validation errors appear in the password_error text,
 * while server refusals appear as a dialog message. In every failing case the server keeps the old
 * password and the screen stays open.
 */
package fi.melvotra.ta.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.settings.SettingsTestBase;

public class ChangePasswordTest extends SettingsTestBase {

    private ChangePasswordActivity openChangePassword() {
        clickOn(openSettings(), R.string.change_password);
        // Builds the screen from the intent that the settings click started, so it opens as it
        // would from the settings row.
        return Robolectric.buildActivity(ChangePasswordActivity.class, nextStarted()).setup().get();
    }

    private void send(ChangePasswordActivity screen, String current, String next, String confirm) {
        type(screen, R.id.old_password, current);
        type(screen, R.id.new_password, next);
        type(screen, R.id.confirm_new_password, confirm);
        // idle delivers the request's result, which AppTestBase's executor has already run in
        // place, before any assertion reads the screen.
        clickOn(screen, R.string.send_password);
        idle();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aGoodChangeIsPostedAndClosesTheScreen() {
        ChangePasswordActivity screen = openChangePassword();
        send(screen, "Anna1234", "Summer2026", "Summer2026");
        assertEquals("Summer2026", server.password(ANNA));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFieldsAreCheckedInOrder() {
        ChangePasswordActivity screen = openChangePassword();
        // With all three fields empty the current-password message is shown, not a new-password
        // one, so the current field is checked before the others.
        send(screen, "", "", "");
        assertEquals(screen.getString(R.string.fill_password), text(screen, R.id.password_error));
        // With all fields filled but the new and confirm values different, the mismatch message
        // replaces the earlier one; the next two sends each leave one of those fields empty.
        send(screen, "Anna1234", "Summer2026", "Winter2026");
        assertEquals(screen.getString(R.string.password_do_not_match), text(screen, R.id.password_error));
        send(screen, "Anna1234", "", "Winter2026");
        assertEquals(screen.getString(R.string.fill_new_password), text(screen, R.id.password_error));
        send(screen, "Anna1234", "Summer2026", "");
        assertEquals(screen.getString(R.string.fill_confirm_password), text(screen, R.id.password_error));
        assertEquals("Anna1234", server.password(ANNA));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theServersRefusalsShowTheirMessages() {
        ChangePasswordActivity screen = openChangePassword();
        // A wrong current password and a new password the server's policy rejects both pass the
        // local checks and come back as a dialog, not as the inline error.
        send(screen, "Wrong1234", "Summer2026", "Summer2026");
        assertEquals(screen.getString(R.string.current_password_is_incorrect), dialogMessage());
        send(screen, "Anna1234", "summer", "summer");
        assertEquals(screen.getString(R.string.password_policy_do_not_match), dialogMessage());
        assertEquals("Anna1234", server.password(ANNA));
        assertFalse(screen.isFinishing());
    }
}
