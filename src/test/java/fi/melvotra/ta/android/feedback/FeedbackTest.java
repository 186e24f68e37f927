/*
 * Opens feedback from settings and checks that the send button is enabled only while the text
 * field holds text. It then sends an anonymous message and checks what StubServer received, that
 * the screen finishes, and that the success toast is shown.
 */
package fi.melvotra.ta.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.settings.SettingsTestBase;

public class FeedbackTest extends SettingsTestBase {

    @Test
    public void feedbackFromSettingsIsPostedAndTheScreenCloses() throws Exception {
        clickOn(openSettings(), R.string.feedback);
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, nextStarted()).setup().get();
        View send = screen.findViewById(R.id.feedback_button);
        assertFalse(send.isEnabled());
        type(screen, R.id.feedback_edittext, "Nice app");
        assertTrue(send.isEnabled());
        type(screen, R.id.feedback_edittext, "");
        // Clearing the text must disable the button again, so the enabled state follows every text
        // change, not only the first.
        assertFalse(send.isEnabled());

        type(screen, R.id.feedback_edittext, "Nice app");
        ((CheckBox) screen.findViewById(R.id.send_as_anonymous_checkbox)).setChecked(true);
        send.performClick();
        idle();

        JSONObject sent = server.feedback().get(0);
        assertEquals("Nice app", sent.getString("message"));
        // Even with the anonymous box checked, the body still carries the user name, and the flag
        // and version arrive as strings.
        assertEquals("true", sent.getString("anonymous"));
        assertEquals("2.68", sent.getString("version"));
        assertEquals(ANNA, sent.getString("username"));
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.feedback_sent_successfully), ShadowToast.getTextOfLatestToast());
    }
}
