package fi.melvotra.ta.android.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;

/** Opens the settings screen as a user does: log in as Anna, then settings from the drawer. */
public abstract class SettingsTestBase extends AppTestBase {

    protected static final String ANNA = "testcompany#anna@testcompany.example";

    protected SettingsActivity openSettings() {
        ActivityController<WorkPunch> home = Robolectric.buildActivity(WorkPunch.class,
                logIn("testcompany", "anna@testcompany.example", "Anna1234")).setup();
        idle();
        ((ListView) home.get().findViewById(R.id.HomeNavList)).performItemClick(null, 2, 2);
        // Paused but not stopped, as the main screen is behind the settings screen.
        home.pause(); // the main screen pauses behind settings, as on a device
        // Built from the intent the drawer click started, so settings gets the same extras it
        // would on a device.
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
    }

    /** Clicks the view that shows the given text, as a tap on that entry. */
    protected static void clickOn(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text that contains the given string, ignoring case, so the
        // first match wins; it throws when nothing matches.
        found.get(0).performClick();
    }
}
