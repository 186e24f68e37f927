/*
 * Checks how the app's API calls behave when Anna's session has expired on StubServer. An expired
 * access token is refreshed and the new one stored. A refresh the server refuses logs her out,
 * returns to the login screen and reports the logout with the refresh token masked. Each test logs
 * Anna in through logIn, sets up the failure with expireAccessTokens or revokeRefreshTokens, and
 * then triggers a real API call through the permissions fetch.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.main.MainActivity;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.user.UserPermissionFetcher;

public class SessionTest extends AppTestBase {

    /**
     * The store's user name is the organization and the e-mail joined by '#', the form getUserId
     * and the server's per-user calls take.
     */
    private static final String ANNA = "testcompany#anna@testcompany.example";

    private PunchStore store;
    private int id;

    /** Logs Anna in and opens the punch screen, which marks her logged in. */
    private void logInAnna() {
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        Robolectric.buildActivity(WorkPunch.class, next).setup();
        idle();
        // Clears the started-activity queue so that a later getNextStartedActivity sees only what
        // the API call starts, such as the login screen after a logout.
        shadowOf(app).clearNextStartedActivities();
        store = PunchStore.getInstance(app);
        id = store.getUserId(ANNA);
        assertTrue(store.getLoginState(id));
    }

    /** Runs one API call of the app (the permissions fetch) through ApiClient. */
    private void callApi() {
        // Deleting the stored permissions first means getUserPermissions can only hold ROLE_PUNCH
        // if this fetch stored it.
        store.deleteUserPermissions(id);
        new UserPermissionFetcher(app).fetchPermissions();
        idle();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndStored() throws Exception {
        logInAnna();
        String before = store.getAllTokenDataJson(id);
        server.expireAccessTokens(ANNA);

        callApi();
        String after = store.getAllTokenDataJson(id);
        // Compares the access_token field of the stored token JSON before and after the call; a
        // different value shows the refreshed token was written to the store.
        assertNotEquals(new JSONObject(before).getString("access_token"), new JSONObject(after).getString("access_token"));
        assertTrue(store.getLoginState(id));

        // the failed call is not retried, the next one goes through with the new token
        callApi();
        // The second call is the one that stores the permissions, and an empty report list shows
        // the refresh never fell back to a logout.
        assertTrue(store.getUserPermissions(id).getItems().contains("ROLE_PUNCH"));
        assertTrue(server.logoutReports().isEmpty());
    }

    @Test
    public void refusedRefreshLogsOutAndReportsIt() throws Exception {
        logInAnna();
        server.expireAccessTokens(ANNA);
        server.revokeRefreshTokens(ANNA);
        String refreshToken = new JSONObject(store.getAllTokenDataJson(id)).getString("refresh_token");

        callApi();
        assertFalse(store.getLoginState(id));
        // The queue was cleared in logInAnna, so the first activity started since then must be the
        // login screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        List<JSONObject> reports = server.logoutReports();
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals(ANNA, report.getString("username"));
        assertEquals("Automatic logout", report.getString("methodUsed"));
        assertEquals("https://dev-auth.timeclock.example/uaa/me", report.getString("relatedEndpoint"));
        // The reason text may carry the refresh token only in masked form: the placeholder must
        // appear, and the real token read before the call must not.
        assertTrue(report.getString("logoutReason").contains("refresh_token=***"));
        assertFalse(report.getString("logoutReason").contains(refreshToken));
    }
}
