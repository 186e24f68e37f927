/*
 * Changes the language to Swedish from settings, then follows the change through the app. The
 * choice is stored on the device and sent to the server. The settings screen the app restarts and
 * the main screen reached from its drawer show Swedish texts. The punch buttons then carry the
 * names the server gives for that language.
 */
package fi.melvotra.ta.android.user;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.settings.SettingsTestBase;

public class ChangeLanguageTest extends SettingsTestBase {

    @Test
    public void choosingSwedishStoresItTellsTheServerAndTheScreensShowSwedish() {
        clickOn(openSettings(), R.string.change_language);
        ChangeLanguage language = Robolectric.buildActivity(ChangeLanguage.class, nextStarted()).setup().get();
        ((View) language.findViewById(R.id.swedish_language_selected_img).getParent()).performClick();
        idle();

        assertEquals("sv", PunchStore.getInstance(app).getCurrentLanguage(ANNA));
        // The device stores the code "sv", while the server is told "SE".
        assertEquals("SE", server.language(ANNA));
        // The language change starts settings again, and its texts are now expected in Swedish.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        assertEquals("Aviseringar", text(settings, R.id.notification_change_switch));

        ((ListView) settings.findViewById(R.id.settingsNavList)).performItemClick(null, 0, 0);
        WorkPunch home = Robolectric.buildActivity(WorkPunch.class, nextStarted()).setup().get();
        idle();
        assertEquals("Inställningar", ((ListView) home.findViewById(R.id.HomeNavList)).getAdapter().getItem(2));

        // "+" -> punch lists the buttons with the names the server gives in Swedish
        plus(home).performItemClick(null, 0, 0);
        idle();
        ListView buttons = buttonPopupList(R.id.allLogList);
        assertEquals("In", ((TextView) buttons.getAdapter().getView(0, null, buttons).findViewById(R.id.popupButtonText)).getText());
        assertEquals("Ut", ((TextView) buttons.getAdapter().getView(1, null, buttons).findViewById(R.id.popupButtonText)).getText());
    }
}
