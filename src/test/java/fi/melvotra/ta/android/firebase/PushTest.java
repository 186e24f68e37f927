/*
 * Tests how the messaging service handles data messages for the logged-in user. Each test logs
 * Anna in and usually opens the punch screen so its receivers listen. It then changes StubServer
 * directly over HTTP with her stored access token, as another client would. Finally it delivers a
 * message to MyFirebaseMessagingService as the push host does and checks the store, the screen,
 * notifications and toasts. The cases are token registration, PUNCH_RESPONSE, DAILYSUM, RE_SYNC,
 * USER_UPDATE, BUTTON_UPDATE and APPROVED_OR_LOCKED, plus filtering by user name and login state.
 */
package fi.melvotra.ta.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.database.IndexedFlagBuilder;
import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;

public class PushTest extends AppTestBase {

    private static final String ANNA = "testcompany#anna@testcompany.example";
    /**
     * Local time to the millisecond with a numeric zone offset, used for each punch time and
     * currentTime sent to the server.
     */
    private static final SimpleDateFormat WIRE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

    private PunchStore store;
    private int anna;
    /**
     * Set by logInAnna and read by openPunchScreen, so logInAnna must run first.
     */
    private Intent punchScreenIntent;

    private void logInAnna() {
        punchScreenIntent = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        store = PunchStore.getInstance(app);
        anna = store.getUserId(ANNA);
    }

    /** Opens the punch screen the login started; its receivers listen while it is resumed. */
    private ActivityController<WorkPunch> openPunchScreen() {
        ActivityController<WorkPunch> screen = Robolectric.buildActivity(WorkPunch.class, punchScreenIntent).setup();
        idle();
        return screen;
    }

    /** The messaging service as the push host finds it in the manifest, created. */
    private MyFirebaseMessagingService service() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the messaging action through the package manager checks that the manifest
        // routes push events to this service, not only that the class exists.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        return Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
    }

    /** Delivers a data message as the push service's host does. */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so push("username", ANNA, "notification_type",
        // "DAILYSUM") gives a two-entry map; an odd count throws at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // A new service instance handles each message, and idle then runs what its handling posted
        // on the main looper.
        service().onMessageReceived(new RemoteMessage(data));
        idle();
    }

    /** A change made on the server by another client of Anna's (a terminal, the web), with her token. */
    private void onServer(String method, String path, JSONObject body) throws Exception {
        String token = new JSONObject(store.getAllTokenDataJson(anna)).getString("access_token");
        // Goes straight to the server's local port rather than through the app, so the app learns
        // of the change only from a later message.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Puts a punch of this button, made the given minutes ago (negative: a future punch), on the server. */
    private String punchOnServer(int buttonNumber, long minutesAgo) throws Exception {
        String id = UUID.randomUUID().toString();
        // A negative minutesAgo moves the time forward; -1440 is one day ahead.
        String time = WIRE.format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        JSONObject punch = new JSONObject().put("id", id).put("buttonId", server.buttonId(buttonNumber))
                .put("punchTime", time).put("returnTime", "").put("multiPunch", "false");
        boolean future = minutesAgo < 0;
        // Future punches go to their own endpoint under the key futurePunches; both bodies carry
        // the current time as currentTime.
        onServer("POST", future ? "/api/incoming-future-punches" : "/api/incoming-punches", new JSONObject()
                .put(future ? "futurePunches" : "punches", new JSONArray().put(punch)).put("currentTime", WIRE.format(new Date())));
        return id;
    }

    private static String day(long minutesAgo) {
        // Formats in the default zone, which clocksGoForwardOn may have replaced, so day(0) is
        // today in that zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
    }

    /** The server status stored with each of today's punches, by punch id. */
    private Map<String, String> todaysPunches() {
        Map<String, String> statusById = new HashMap<>();
        // Row field 4 is used as the punch id and field 1 as its status; if two rows share an id,
        // the one read last wins.
        for (List<String> row : store.getButtonClickRecordsByDate(anna, day(0)).values()) statusById.put(row.get(4), row.get(1));
        return statusById;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing content text into "null" instead of throwing.
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.add(String.valueOf(shadowOf(n).getContentText()));
        return texts;
    }

    private List<String> buttonNames() {
        List<String> names = new ArrayList<>();
        for (List<String> b : store.getAllButtons(anna).values()) names.add(b.get(0));
        // The "fav " prefix lets one sorted list hold both the buttons and the favourites, so
        // tests compare them in one assertion.
        for (List<String> b : store.getFavButtons(anna).values()) names.add("fav " + b.get(0));
        Collections.sort(names);
        return names;
    }

    @Test
    public void loginRegistersTheTokenAndANewTokenIsStoredAndRegistered() {
        logInAnna();
        String token = store.getFirebaseRegistrationId(anna);
        // Login alone registers the push token, giving exactly one registration for Anna.
        assertEquals(Collections.singletonList(token), server.pushRegistrations(ANNA));

        service().onNewToken("new-token");
        idle();
        assertEquals("new-token", store.getFirebaseRegistrationId(anna));
        // A new token replaces the stored one and is registered as well, so the server's list
        // holds both, oldest first.
        assertEquals(Arrays.asList(token, "new-token"), server.pushRegistrations(ANNA));
    }

    @Test
    public void punchResponseStoresStatusAndBalanceMarksTheWrongDirectionPunchAndNotifies() throws Exception {
        logInAnna();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Turns the notification switch on and closes settings fully before the punch screen
        // opens; the final notification check depends on this, and the ERROR test, which skips it,
        // expects no notification.
        settings.get().findViewById(R.id.notification_change_switch).performClick();
        settings.pause().stop().destroy();
        WorkPunch screen = openPunchScreen().get();
        String in = punchOnServer(10, 2);
        String punch = punchOnServer(10, 1); // "in" while already in

        // The refetch of today's punches that the message starts ends after it, as on a device.
        List<Runnable> background = new ArrayList<>();
        // Queued tasks run only after push has returned, so the refetch lands after the message's
        // own updates.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The status arrives percent-encoded and is expected stored as "Sisään"; the response
        // message must leave the punch marked wrongDirection.
        push("username", ANNA, "notification_type", "PUNCH_RESPONSE", "punchId", punch,
                "status", "Sis%E4%E4n", "balance", "-3600", "punchResponseMessage", "WRONG_DRIECTION");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each queued task runs once, and anything it starts runs at once because the executor was
        // restored above.
        for (Runnable task : background) task.run();
        idle();

        assertEquals("Sisään", store.getCurrentStatus(anna));
        assertEquals("-3600", store.getDailySumsBalance(anna, day(0)));
        Map<String, String> expected = new HashMap<>();
        expected.put(in, "OK");
        expected.put(punch, "wrongDirection");
        assertEquals(expected, todaysPunches());
        ListView list = screen.findViewById(R.id.mainListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.button_info)).getText().toString());
        }
        assertEquals(Arrays.asList("Sisään\nVäärä suunta", "Sisään"), rows); // newest first
        assertEquals("Sisään", text(screen, R.id.workHourOrCurrentStatusText));
        // -3600 seconds shows as -1 h 0 min, the same text the notification carries.
        assertEquals("-1 h 0 min", text(screen, R.id.balanceText));
        Spanned balance = (Spanned) ((TextView) screen.findViewById(R.id.balanceText)).getText();
        // The span found at the first character must end where the text ends, so it covers the
        // sign and every digit.
        assertEquals(balance.length(), balance.getSpanEnd(balance.getSpans(0, 1, ForegroundColorSpan.class)[0])); // black to the end
        assertEquals(Collections.singletonList("Nykyinen saldosi: -1 h 0 min"), notificationTexts());
    }

    @Test
    public void punchResponseErrorMarksThePunchAndNoNotificationWhileNotificationsAreOff() throws Exception {
        logInAnna();
        openPunchScreen();
        // This test leaves notifications as login set them, so the ERROR response marks the punch
        // and stores the balance but must post nothing.
        String punch = punchOnServer(11, 1);

        push("username", ANNA, "notification_type", "PUNCH_RESPONSE", "punchId", punch,
                "status", "Ulos", "balance", "5400", "punchResponseMessage", "ERROR");

        assertEquals(Collections.singletonMap(punch, "ERROR"), todaysPunches());
        assertEquals("5400", store.getDailySumsBalance(anna, day(0)));
        assertTrue(notificationTexts().isEmpty());
    }

    @Test
    public void dailySumFetchesTheDailySums() throws Exception {
        // Places a clock change 14 days back, so the daily-sum fetch spans a day that is only 23
        // hours long.
        clocksGoForwardOn(new LocalDate().minusDays(14)); // within the 13 weeks asked for
        logInAnna();
        openPunchScreen();
        punchOnServer(10, 2);
        punchOnServer(11, 1);
        // Before the message the store has no sum for today, though the server already holds
        // today's punches.
        assertEquals("noWorkTime", store.getDailySumsWorkTime(anna, day(0)));

        push("username", ANNA, "notification_type", "DAILYSUM");

        // In at 2 minutes ago and out at 1 minute ago give 60 seconds of work, stored as "60".
        assertEquals("60", store.getDailySumsWorkTime(anna, day(0)));
    }

    @Test
    public void reSyncStoresBalanceAndStatusAndRefetchesPunchesAndDailySums() throws Exception {
        logInAnna();
        WorkPunch screen = openPunchScreen().get();
        String in = punchOnServer(10, 3);
        String out = punchOnServer(11, 2);
        String inAgain = punchOnServer(10, 1);

        // -26940 seconds is -449 minutes, shown as -7 h 29 min.
        push("username", ANNA, "notification_type", "RE_SYNC", "balance", "-26940", "status", "Sis%E4%E4n", "date", day(0));

        assertEquals("Sisään", store.getCurrentStatus(anna));
        assertEquals("Sisään", text(screen, R.id.workHourOrCurrentStatusText));
        assertEquals("-7 h 29 min", text(screen, R.id.balanceText));
        // All three server punches come back as OK; in at 3 minutes ago and out at 2 give the 60
        // seconds, while the last in is still open.
        assertEquals(new HashMap<>(Map.of(in, "OK", out, "OK", inAgain, "OK")), todaysPunches());
        assertEquals("60", store.getDailySumsWorkTime(anna, day(0)));
    }

    @Test
    public void userUpdateStoresStatusAndLanguageRefetchesUserAndButtonsAndRedrawsTheScreen() throws Exception {
        logInAnna();
        ActivityController<WorkPunch> screen = openPunchScreen();
        WorkPunch before = screen.get();
        punchOnServer(10, 1);
        // Anna's language is changed on the server first, so the refetch that USER_UPDATE starts
        // brings English button names.
        onServer("PUT", "/api/current-user", new JSONObject().put("language", "EN"));

        push("username", ANNA, "notification_type", "USER_UPDATE", "status", "In", "language", "EN");

        assertEquals("In", store.getCurrentStatus(anna));
        // The message's EN is stored lower-case as en.
        assertEquals("en", store.getCurrentLanguage(ANNA));
        assertTrue(buttonNames().containsAll(Arrays.asList("In", "Vacation", "fav In", "fav Own business")));
        // A changed language recreates the punch screen, so the controller now holds a new
        // activity with English labels.
        assertNotSame(before, screen.get());
        assertEquals("Balance", text(screen.get(), R.id.balanceLabel));
        assertEquals("In", text(screen.get(), R.id.workHourOrCurrentStatusText));
    }

    @Test
    public void userUpdateKeepsTheScreenForAnUnchangedLanguageAndStoresSwedishAsSv() throws Exception {
        logInAnna();
        ActivityController<WorkPunch> screen = openPunchScreen();
        WorkPunch before = screen.get();

        push("username", ANNA, "notification_type", "USER_UPDATE", "status", "Ulos", "language", "FI");
        assertEquals("fi", store.getCurrentLanguage(ANNA));
        // FI matches the language already stored, so the same activity instance stays.
        assertSame(before, screen.get());

        onServer("PUT", "/api/current-user", new JSONObject().put("language", "SE"));
        push("username", ANNA, "notification_type", "USER_UPDATE", "status", "Ulos", "language", "SE");
        // SE is stored as sv, not se, and the change recreates the screen.
        assertEquals("sv", store.getCurrentLanguage(ANNA));
        assertNotSame(before, screen.get());
    }

    @Test
    public void buttonUpdateRefetchesButtonsAndFavourites() throws Exception {
        logInAnna();
        openPunchScreen();
        // The server's language changes, but BUTTON_UPDATE only refetches buttons: the names come
        // back in English while the stored language stays fi.
        onServer("PUT", "/api/current-user", new JSONObject().put("language", "EN"));

        push("username", ANNA, "notification_type", "BUTTON_UPDATE");

        assertEquals(Arrays.asList("In", "Lunch", "Out", "Overtime", "Own business", "Sick", "Travel in", "Travel out", "Vacation",
                "fav In", "fav Lunch", "fav Out", "fav Own business").toString(), buttonNames().toString());
        assertEquals("fi", store.getCurrentLanguage(ANNA));
    }

    @Test
    public void approvedOrLockedRefetchesPunchesPermissionsAndConfigurationAndTellsTheScreen() throws Exception {
        logInAnna();
        openPunchScreen();
        String punch = punchOnServer(10, 1);
        // -24 * 60 minutes is a punch one day ahead, sent to the future-punch endpoint.
        punchOnServer(10, -24 * 60);
        store.deleteUserPermissions(anna);
        // Storing local values that differ from the server's, true for real-time multi-punch and 1
        // for history hours, lets the assertions show the configuration was refetched.
        store.saveTenantConfiguration(anna, new IndexedFlagBuilder().withRealTimeMultiPunchEnabled(true).withHistoryWorkNumberPunchHours(1));

        push("username", ANNA, "notification_type", "APPROVED_OR_LOCKED");

        assertEquals(Collections.singletonMap(punch, "OK"), todaysPunches());
        // Today's list holds only the past punch, and the future punch's date is the only future
        // date.
        assertEquals(Collections.singletonList(day(-24 * 60)), store.getFuturePunchRecordDates(anna));
        // The permissions come back in the server's order and the configuration with the server's
        // values, false and 48, replacing those set above.
        assertEquals(Arrays.asList("ROLE_USER", "ROLE_PUNCH", "ROLE_PUNCH_CORRECTION", "ROLE_FUTURE_PUNCH"), store.getUserPermissions(anna).getItems());
        assertFalse(store.getTenantConfiguration(anna).isRealTimeMultiPunchEnabled());
        assertEquals(48, store.getTenantConfiguration(anna).getHistoryWorkNumberPunchHours());
        assertEquals(app.getString(R.string.the_punch_has_been_approved_or_locked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushesForAnotherUserOrALoggedOutUserAreIgnoredAndTheNameMatchesIgnoringCase() {
        logInAnna();
        openPunchScreen();
        String status = store.getCurrentStatus(anna);

        // A message for another user leaves Anna's status unchanged.
        push("username", "testcompany#ben@testcompany.example", "notification_type", "RE_SYNC", "balance", "60", "status", "Out", "date", day(0));
        assertEquals(status, store.getCurrentStatus(anna));

        // The same user name in different letter case is accepted.
        push("username", "TestCompany#Anna@TestCompany.example", "notification_type", "RE_SYNC", "balance", "60", "status", "Sis%E4%E4n", "date", day(0));
        assertEquals("Sisään", store.getCurrentStatus(anna));

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Logging out through settings empties Anna's push registrations on the server, and a
        // later message for her leaves the stored status at Sisään.
        settings.get().logoutOnClick(null);
        idle();
        assertTrue(server.pushRegistrations(ANNA).isEmpty());
        push("username", ANNA, "notification_type", "RE_SYNC", "balance", "60", "status", "Ulos", "date", day(0));
        assertEquals("Sisään", store.getCurrentStatus(anna));
    }
}
