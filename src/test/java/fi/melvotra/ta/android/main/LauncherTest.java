/*
 * Checks that the manifest's launcher entry resolves to MainActivity, that the application object
 * is the GlobalContext that hands out the app context, and that starting the launcher shows the
 * login form with its organization, email and password fields and its login button.
 */
package fi.melvotra.ta.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.util.GlobalContext;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherFromManifestShowsLoginForm() throws Exception {
        // The intent is resolved through the package manager the way a home screen would resolve
        // it, so the test reads the manifest rather than naming the class directly.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        assertTrue(app instanceof GlobalContext);
        assertEquals(app, GlobalContext.getAppContext());

        Activity login = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.organization) instanceof EditText);
        assertTrue(login.findViewById(R.id.user_e_mail) instanceof EditText);
        EditText password = login.findViewById(R.id.password);
        // TYPE_TEXT_VARIATION_PASSWORD is a bit inside the input type, so it is masked out and not
        // compared whole; the class bits are also set.
        assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        assertEquals(login.getString(R.string.login_button_text), ((Button) login.findViewById(R.id.login_button)).getText().toString());
    }
}
