/*
 * Checks the settings screen as Anna reaches it through the main screen's drawer. It shows her
 * profile and the app version, stores each flip of the notification switch, opens the privacy
 * policy in a browser intent, and logs out. Logging out clears her login state, removes her push
 * registration on the server and starts the main activity.
 */
package fi.melvotra.ta.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.main.MainActivity;

public class SettingsTest extends SettingsTestBase {

    @Test
    public void settingsShowsTheUserStoresTheSwitchOpensThePolicyAndLogsOut() {
        SettingsActivity settings = openSettings();
        PunchStore store = PunchStore.getInstance(app);
        assertEquals("Anna Virtanen", text(settings, R.id.name_in_settings));
        assertEquals("anna@testcompany.example", text(settings, R.id.email_in_settings));
        assertEquals("testcompany", text(settings, R.id.company_name_in_settings));
        assertEquals("+358401234567", text(settings, R.id.phone_number_in_settings));
        // The version text is compared with the exact string the screen shows.
        assertEquals("2.68", text(settings, R.id.version));

        CompoundButton notifications = settings.findViewById(R.id.notification_change_switch);
        // Each click flips the switch, and the store follows: true after the first click, false
        // after the second.
        notifications.performClick();
        assertTrue(store.getNotificationStatus(ANNA));
        notifications.performClick();
        assertFalse(store.getNotificationStatus(ANNA));

        clickOn(settings, R.string.privacy_policy);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dev.timeapp.example/privacypolicy", browser.getDataString());

        // Login registers for push exactly once, and logout must remove that registration again.
        assertEquals(1, server.pushRegistrations(ANNA).size());
        clickOn(settings, R.string.logout);
        idle();
        assertFalse(store.getLoginState(store.getUserId(ANNA)));
        assertTrue(server.pushRegistrations(ANNA).isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
