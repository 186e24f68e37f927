package fi.melvotra.ta.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.tz.DateTimeZoneBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.auth.ApiClient;
import fi.melvotra.ta.android.main.MainActivity;
import fi.melvotra.ta.android.punch.WorkPunch;
import app.database.PunchStore;
import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server. Background tasks run in place when
 * they are started; idle() then delivers their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected Application app;
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @Before
    public void startApp() throws Exception {
        // Each test has its own Application; the app's process-wide singletons start anew with it.
        for (Class<?> singleton : new Class<?>[]{PunchStore.class, ApiClient.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Background tasks then run on the calling thread as soon as they are started; their
        // results are still posted to the main looper and arrive only on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    /**
     * Makes the default time zone, for the JDK and Joda-Time alike, one whose clocks go forward an
     * hour at 02:00 on the given day and back three months later; the test's end restores it.
     */
    protected static void clocksGoForwardOn(LocalDate day) {
        LocalDate back = day.plusMonths(3);
        // SimpleTimeZone counts months from 0 and Joda-Time from 1, hence the "- 1" here only. A
        // day-of-week of 0 means the exact day of the month. 7200000 ms is 02:00 and 3600000 ms is
        // one hour of savings. For example, the 10th of March becomes month 2, day 10.
        SimpleTimeZone zone = new SimpleTimeZone(0, "Spring", day.getMonthOfYear() - 1, day.getDayOfMonth(), 0, 7200000,
                back.getMonthOfYear() - 1, back.getDayOfMonth(), 0, 7200000, 3600000);
        // Before the given year the zone has no summer time at all.
        zone.setStartYear(day.getYear());
        TimeZone.setDefault(zone);
        // 'w' means the cutover times are wall-clock times, the same 02:00 as in the JDK zone.
        DateTimeZone.setDefault(new DateTimeZoneBuilder().addCutover(day.getYear(), 'w', day.getMonthOfYear(), day.getDayOfMonth(), 0, false, 7200000)
                .setStandardOffset(0).setFixedSavings("S", 3600000)
                .addCutover(back.getYear(), 'w', back.getMonthOfYear(), back.getDayOfMonth(), 0, false, 7200000)
                .setStandardOffset(0).setFixedSavings("W", 0).toDateTimeZone("Spring", false));
    }

    /** Logs in from the login screen as a user does; returns the screen that opens next. */
    protected Intent logIn(String organization, String email, String password) {
        MainActivity login = start(MainActivity.class);
        type(login, R.id.organization, organization);
        type(login, R.id.user_e_mail, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        idle();
        // Takes the intent off the queue, so each started screen is returned only once.
        return nextStarted();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity, new Intent(RuntimeEnvironment.getApplication(), activity)).setup().get();
    }

    /** The "+" button: returns the list of the punch-type menu it opens. */
    protected ListView plus(WorkPunch screen) {
        screen.findViewById(R.id.add_punch_floatingButton).performClick();
        idle();
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.punch_type_list);
    }

    /** The button popup shown now: its favourites or its list of all buttons. */
    protected ListView buttonPopupList(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Touches a view as a finger does (down, then up), then runs what that posted. */
    protected static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at (5, 5) inside the view, and the up follows the down by 20 ms, well
        // under the long-press timeout, so the view sees a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** The button under root that shows this text, or null. */
    protected static Button button(View root, String text) {
        // Searches depth first in child order; the first match wins.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps "+" on the main screen and the punch-type menu's entry for the role; returns the screen that opens, started. */
    protected static <T extends Activity> T openFromPunchTypeMenu(ActivityController<WorkPunch> main, String role, Class<T> screen) {
        main.get().findViewById(R.id.add_punch_floatingButton).performClick();
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.punch_type_list);
        int position = -1;
        // The last matching entry wins; if none matches, the position stays -1.
        for (int i = 0; i < types.getCount(); i++) if (role.equals(types.getAdapter().getItem(i))) position = i;
        types.performItemClick(null, position, position);
        return opened(main, screen);
    }

    /** Opens the screen the app just started; the main screen pauses meanwhile, as on a device. */
    protected static <T extends Activity> T opened(ActivityController<?> main, Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The main screen is paused before the new screen is built, in the order a device uses.
        main.pause();
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
