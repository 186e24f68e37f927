/*
 * Covers the password login path of MainActivity. A successful login stores the session and the
 * data from the fetchers that run after it, and a later start either refills the form or goes
 * straight to the punch screen, depending on whether that screen has already run. The second test
 * types into the form step by step and checks which validation message it shows.
 */
package fi.melvotra.ta.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;

public class LoginTest extends AppTestBase {

    /**
     * Store key of the logged-in user: organization, '#', email.
     */
    private static final String ANNA = "testcompany#anna@testcompany.example";

    @Test
    public void logInStoresSessionRunsFetchersAndIsKeptForNextStart() throws Exception {
        // logIn returns the intent that the login screen started, which is WorkPunch here.
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        assertEquals(WorkPunch.class.getName(), next.getComponent().getClassName());

        PunchStore store = PunchStore.getInstance(app);
        assertEquals(ANNA, store.getCurrentUserName());
        int id = store.getUserId(ANNA);
        // The token data is stored as one JSON string per user id and holds both the access token
        // and the refresh token.
        JSONObject token = new JSONObject(store.getAllTokenDataJson(id));
        assertTrue(token.has("access_token") && token.has("refresh_token"));
        assertEquals("testcompany", store.getCompanyName(ANNA));
        // CurrentUserFetcher, push registration, PunchResync, UserPermissionFetcher, TenantConfigurationFetcher
        assertEquals("Anna Virtanen", store.getRealName(ANNA));
        assertEquals("fi", store.getCurrentLanguage(ANNA));
        // The server must have received exactly one registration, and it must be the id kept in
        // the store.
        assertEquals(Collections.singletonList(store.getFirebaseRegistrationId(id)), server.pushRegistrations(ANNA));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.syncing_failed)));
        assertTrue(store.getUserPermissions(id).getItems().contains("ROLE_FUTURE_PUNCH"));
        // 48 is the history work-number hour limit from the tenant configuration that the test
        // server serves for testcompany.
        assertEquals(48, store.getTenantConfiguration(id).getHistoryWorkNumberPunchHours());

        // Next start before the punch screen ran: the form comes back filled with organization and email.
        MainActivity again = start(MainActivity.class);
        // Because the login state is not yet set, starting the app stays on the form and launches
        // nothing.
        assertNull(nextStarted());
        assertEquals("testcompany", text(again, R.id.organization));
        assertEquals("anna@testcompany.example", text(again, R.id.user_e_mail));
        // The password is not kept, so the form comes back with it empty.
        assertEquals("", text(again, R.id.password));

        // Once the punch screen has run, the user is logged in and a start goes straight to it.
        Robolectric.buildActivity(WorkPunch.class, next).setup();
        idle();
        // The login state is set only once WorkPunch has run, which is what lets the next start
        // skip the form.
        assertTrue(store.getLoginState(id));
        // The earlier started intents are cleared, so that nextStarted returns the one the restart
        // launched.
        shadowOf(app).clearNextStartedActivities();
        MainActivity restart = start(MainActivity.class);
        assertEquals(WorkPunch.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(restart.isFinishing());
    }

    @Test
    public void loginFormReportsFirstEmptyFieldAndWrongPassword() {
        MainActivity login = start(MainActivity.class);
        // Each row gives organization, email, password and the expected error; each step fills one
        // more field, so the message always names the first field still empty, and the last row
        // tries a wrong password.
        String[][] steps = {
                {"", "", "", app.getString(R.string.please_fill_organization)},
                {"testcompany", "", "", app.getString(R.string.please_fill_email)},
                {"testcompany", "anna@testcompany.example", "", app.getString(R.string.fill_password)},
                {"testcompany", "anna@testcompany.example", "Wrong1234", app.getString(R.string.username_password_incorrect)},
        };
        for (String[] step : steps) {
            type(login, R.id.organization, step[0]);
            type(login, R.id.user_e_mail, step[1]);
            type(login, R.id.password, step[2]);
            login.findViewById(R.id.login_button).performClick();
            idle();
            assertEquals(step[3], text(login, R.id.errorMsg));
        }
        assertNull(nextStarted());
        // "noUserName" is what the store reports when no user is logged in, so no step logged
        // anyone in.
        assertEquals("noUserName", PunchStore.getInstance(app).getCurrentUserName());
    }
}
