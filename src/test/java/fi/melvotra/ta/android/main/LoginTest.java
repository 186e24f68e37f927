package fi.melvotra.ta.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.punch.WorkPunch;

public class LoginTest extends AppTestBase {

    @Test
    public void logInOpensPunchScreenAndStoresSession() {
        Intent next = logIn("testcompany", "anna@testcompany.example", "Anna1234");
        assertEquals(WorkPunch.class.getName(), next.getComponent().getClassName());
        PunchStore store = PunchStore.getInstance(app);
        String user = store.getCurrentUserName();
        org.robolectric.Robolectric.buildActivity(WorkPunch.class, next).setup();
        idle();
        assertTrue(store.getLoginState(store.getUserId(user)));
    }
}
