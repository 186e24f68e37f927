/*
 * Tests the login for a tenant that asks for a second factor. The password login leads to
 * MFAActivity instead of the punch screen, and the code entered there decides whether the user
 * reaches WorkPunch with the session and tenant data stored, or stays on the code screen with
 * nobody logged in.
 */
package fi.melvotra.ta.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;

public class MfaLoginTest extends AppTestBase {

    /**
     * Store key of the code-screen user: organization, '#', email.
     */
    private static final String CECILIA = "mfapilot#cecilia@mfapilot.example";

    private MFAActivity openCodeScreen() {
        // A correct password for this user leads to MFAActivity, not WorkPunch.
        Intent next = logIn("mfapilot", "cecilia@mfapilot.example", "Cecilia123");
        assertEquals(MFAActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MFAActivity.class, next).setup().get();
    }

    /** Clicks the screen's button, whose handler is bound in the layout. */
    private static void enter(MFAActivity screen, String code) {
        type(screen, R.id.multi_factor_authentication_code, code);
        // The button's click handler is bound in the layout and has no id used here, so the test
        // finds it as a sibling of the code field and clicks every Button in that parent.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.multi_factor_authentication_code).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof Button) child.performClick();
        }
        idle();
    }

    @Test
    public void rightCodeLogsInThroughCodeScreen() {
        MFAActivity screen = openCodeScreen();
        // "123456" is the code that the test server accepts.
        enter(screen, "123456");

        assertEquals(WorkPunch.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        PunchStore store = PunchStore.getInstance(app);
        assertEquals(CECILIA, store.getCurrentUserName());
        assertEquals("mfapilot", store.getCompanyName(CECILIA));
        // This tenant is served with Swedish as the language and 24 history work-number hours,
        // which sets it apart from testcompany's "fi" and 48.
        assertEquals("sv", store.getCurrentLanguage(CECILIA));
        assertEquals(24, store.getTenantConfiguration(store.getUserId(CECILIA)).getHistoryWorkNumberPunchHours());
        assertEquals(1, server.pushRegistrations(CECILIA).size());
    }

    @Test
    public void emptyOrWrongCodeKeepsUserOnCodeScreen() {
        MFAActivity screen = openCodeScreen();

        enter(screen, "");
        // An empty code is refused on the screen with a toast, before anything is sent.
        assertEquals("Please put authentication code", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        enter(screen, "000000");
        // A wrong code goes to the server and comes back as the same error text as a wrong
        // password, shown in the screen's error field.
        assertEquals(app.getString(R.string.username_password_incorrect), text(screen, R.id.error_message));
        assertNull(nextStarted());
        assertEquals("noUserName", PunchStore.getInstance(app).getCurrentUserName());
    }
}
