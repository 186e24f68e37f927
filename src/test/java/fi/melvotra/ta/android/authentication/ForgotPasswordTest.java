/*
 * Tests the forgot-password screen reached from the login screen's link. A known organization and
 * e-mail make the request succeed and close the screen. Empty fields show inline errors without a
 * dialog, and an unknown user gets an alert. The last test holds the background request back until
 * the user has pressed back, then lets it finish, to check that a refusal arriving after the
 * screen was left shows no dialog.
 */
package fi.melvotra.ta.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.main.MainActivity;

public class ForgotPasswordTest extends AppTestBase {

    /** Opens the screen from the login screen's link. */
    private ForgotPasswordActivity openFromLogin() {
        MainActivity login = start(MainActivity.class);
        login.findViewById(R.id.passWebLInk).performClick();
        Intent next = nextStarted();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    /** Fills the form and clicks its button, whose handler is bound in the layout. */
    private static void send(ForgotPasswordActivity screen, String organization, String email) {
        type(screen, R.id.requestPassOrganization, organization);
        type(screen, R.id.requestPassMailAddress, email);
        // The send button is found with no id: each Button among the siblings of the organization
        // field is clicked, so adding another Button to that form would click it too.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.requestPassOrganization).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof Button) child.performClick();
        }
        idle();
    }

    @Test
    public void knownOrganizationAndEmailSendResetAndCloseScreen() {
        ForgotPasswordActivity screen = openFromLogin();
        send(screen, "testcompany", "anna@testcompany.example");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyFieldsAndUnknownUserAreReported() {
        ForgotPasswordActivity screen = openFromLogin();

        send(screen, "", "anna@testcompany.example");
        assertEquals(app.getString(R.string.please_fill_organization), text(screen, R.id.requestPassErrorMsg));
        send(screen, "testcompany", "");
        assertEquals(app.getString(R.string.please_fill_email), text(screen, R.id.requestPassErrorMsg));
        // Neither empty-field case reaches the server, so no dialog of any kind has been shown
        // yet.
        assertNull(ShadowDialog.getLatestDialog());

        send(screen, "testcompany", "nobody@testcompany.example");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.invalid_organization_or_email),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusalThatArrivesAfterTheUserLeftShowsNoDialog() {
        ForgotPasswordActivity screen = openFromLogin();
        List<Runnable> background = new ArrayList<>();
        // Queues the request's background work instead of running it in place, so onBackPressed
        // happens before the refusal comes back.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        send(screen, "testcompany", "nobody@testcompany.example");
        screen.onBackPressed();
        // Restores in-place running before the queued tasks run, so any task they start also runs
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The queued request finishes only now, after the screen was left; idle then delivers its
        // result on the main looper.
        for (Runnable task : background) task.run();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
