/*
 * Collects a multi-factor authentication code after the login screen and uses it to finish the
 * login. The button handler stores the code in MainActivity's static authCodeValue and calls
 * authenticate. authenticate picks a token endpoint from the organization name that MainActivity
 * saved before opening this screen, runs a LoginTask and reacts to its result string. Error
 * results are shown in the error label; any other result starts the user, push-registration,
 * resync, permission and tenant fetches, then opens the work punch screen and finishes this one.
 * Two listeners keep the label above the code field and the field's hint in step with focus and
 * contents.
 */
package fi.melvotra.ta.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.authentication.LoginTask;
import fi.melvotra.ta.android.firebase.NotificationRegistrar;
import fi.melvotra.ta.android.punch.PunchResync;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.user.CurrentUserFetcher;
import fi.melvotra.ta.android.user.TenantConfigurationFetcher;
import fi.melvotra.ta.android.user.UserPermissionFetcher;
import fi.melvotra.ta.android.util.GlobalContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This activity class takes a two-factor authentication code from user that will be used to do final login attempts
 * in case if user's organization have implemented two-factor authentication system
 */

public class MFAActivity extends AppCompatActivity {

    EditText authCodeField;//auth code input
    Context appContext;
    /**
     * Written by the text watcher, the focus listener and the login result callback; the watcher
     * hides it as soon as the field holds text.
     */
    TextView errorMessage;
    TextView focusLabel;//label EditText object used as visual hint

    /**
     * The three views must be looked up before setupListeners runs, because the listeners read
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfa);
        appContext = getApplicationContext();
        errorMessage = (TextView) findViewById(R.id.error_message);
        authCodeField = (EditText) findViewById(R.id.multi_factor_authentication_code);
        focusLabel = (TextView) findViewById(R.id.mfa_focus);
        setupListeners();


    }

    public void setupListeners() {
        authCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any non-empty text clears a shown error; deleting down to empty leaves the label
                // as it was.
                if (s.length() != 0) {
                    errorMessage.setText("");
                    errorMessage.setVisibility(View.INVISIBLE);
                }

            }
        });

        authCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String text = authCodeField.getText().toString();
                // On losing focus, an empty field shows its wording as an inner hint with no label
                // above. A filled field moves the wording to the label and clears the hint so it
                // is not drawn twice.
                if (!hasFocus) {
                    if (text.isEmpty()) {
                        focusLabel.setText("");
                        authCodeField.setHint(getString(R.string.multi_factor_authentication_code));
                    } else {
                        focusLabel.setText(getString(R.string.multi_factor_authentication_code));
                        authCodeField.setHint("");
                    }
                } else {
                    if (!text.isEmpty()) {
                        focusLabel.setText(getString(R.string.multi_factor_authentication_code));
                        authCodeField.setHint("");
                        // Regaining focus with text shows the error label again, with whatever
                        // text was last set on it, which may be empty.
                        errorMessage.setVisibility(View.VISIBLE);
                    } else {
                        focusLabel.setText(getString(R.string.multi_factor_authentication_code));
                        // With an empty field, the label slides into place over 80 ms, starting 40
                        // px right and 50 px below its final position.
                        Animation animation = new TranslateAnimation(40.0f, 0.0f, 50.0f, 0.0f);
                        animation.setDuration(80);
                        focusLabel.setAnimation(animation);
                    }
                    // Cleared on every focus gain, since the label now carries the wording.
                    authCodeField.setHint("");

                }
            }
        });
    }



    /**
     * This method is containing server authentication logic.
     * @param baseContext - base context;
     */

    public void authenticate(final Context baseContext) {

        // Captured as final so the result callback and the token listener below can use it.
        final PunchStore punchStore = PunchStore.getInstance(baseContext);

        URL url;
        try {
            // Whitespace is removed before each comparison. For example, "My Pilot" becomes
            // "MyPilot", then "mypilot" in lower case, which ends with "pilot" and picks the first
            // endpoint. Names that match neither list fall through to the last endpoint.
            if (MainActivity.organizationValue.replaceAll("\\s", "").equalsIgnoreCase("testcompany") || MainActivity.organizationValue.replaceAll("\\s", "").toLowerCase().endsWith("pilot")) {
                url = new URL("https://auth.dev.example/uaa/oauth/token");
            } else if (MainActivity.organizationValue.replaceAll("\\s", "").equalsIgnoreCase("staging")
                    || MainActivity.organizationValue.replaceAll("\\s", "").equalsIgnoreCase("sles12-test")
                    || MainActivity.organizationValue.replaceAll("\\s", "").equalsIgnoreCase("access-control")
                    || MainActivity.organizationValue.replaceAll("\\s", "").toLowerCase().equals("abloystaging")) {
                url = new URL("https://auth.staging.example/uaa/oauth/token");
            } else {
                url = new URL("https://auth.prod.example/uaa/oauth/token");
            }


            // Passes true as the last argument, where MainActivity's direct login passes false.
            LoginTask loginTask = new LoginTask(new LoginTask.LoginResultListener() {
                @Override
                public void onResult(String result) {
                    // The three listed strings are failures, each mapped to an error text; any
                    // other string counts as a successful login.
                    switch (result) {
                        case "no_internet":
                            errorMessage.setText(getString(R.string.internet_not_available));
                            errorMessage.setVisibility(View.VISIBLE);
                            break;

                        case "token_error":
                            errorMessage.setText(getString(R.string.username_password_incorrect));
                            errorMessage.setVisibility(View.VISIBLE);
                            break;

                        case "server_communication_error":
                            errorMessage.setText(getString(R.string.server_communication_error));
                            errorMessage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            errorMessage.setVisibility(View.INVISIBLE);

                            CurrentUserFetcher userFetcher = new CurrentUserFetcher(baseContext, "GET");
                            userFetcher.fetchCurrentUser();
                            String userName = punchStore.getCurrentUserName();
                            // The id read here keys both the stored push token and the
                            // notification query time below.
                            int userId = punchStore.getUserId(userName);

                            // Initializes Firebase before FirebaseMessaging.getInstance is called.
                            FirebaseApp.initializeApp(baseContext);

                            // The token arrives asynchronously, after the steps below have already
                            // started. A failed token request returns quietly, with no
                            // registration and no error shown.
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task -> {
                                        if (!task.isSuccessful()) {
                                            return;
                                        }
                                        // Get new FCM registration token
                                        String token = task.getResult();

                                        String lastSavedToken = punchStore.getFirebaseRegistrationId(userId);
                                        //save firebase registration id for app to local database and process firebase registration with server
                                        if (lastSavedToken.equals("noRegId") || !lastSavedToken.equals(token)) {
                                            punchStore.setFirebaseRegistrationId(userId, token);
                                            NotificationRegistrar notificationRegistrar = new NotificationRegistrar(baseContext, token, "add");
                                            notificationRegistrar.sendRegistration();
                                        } else {
                                            NotificationRegistrar notificationRegistrar = new NotificationRegistrar(baseContext, token, "add");
                                            notificationRegistrar.sendRegistration();
                                        }
                                    });

                            Date now = new Date();
                            // Uses an English locale so the date is written as a plain
                            // year-month-day pattern whatever the device language is.
                            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now);
                            PunchResync punchResync = new PunchResync(baseContext, today);
                            punchResync.resync();
                            UserPermissionFetcher userPermissionFetcher = new UserPermissionFetcher(baseContext);
                            userPermissionFetcher.fetchPermissions();
                            TenantConfigurationFetcher tenantConfigurationFetcher = new TenantConfigurationFetcher(baseContext);
                            tenantConfigurationFetcher.fetchTenantConfiguration();
                            // Resets the stored notification query time for this user to the
                            // "no_query_time" marker on every login.
                            punchStore.setPunchNotificationLastQueryTime(userId, "no_query_time");
                            punchStore.setCompanyName(userName, MainActivity.organizationValue);
                            //finally log in user to work punch activity
                            Intent intent = new Intent(MFAActivity.this, WorkPunch.class);
                            startActivity(intent);
                            // Finishes this screen so that going back from the work punch screen
                            // does not return to the code entry.
                            finish();
                            break;
                    }
                }
            }, baseContext, true);
            loginTask.execute(url);
        } catch (MalformedURLException e) {
            // On a malformed URL the error is only logged; no message is shown and no login
            // starts.
            e.printStackTrace();
        }


    }

    /**
     * This is authentication code listener for authenticate button
     * */
    public void onClickAuthenticationCode(View v) {
        // Stored in MainActivity's static field before the empty check, so even an empty code
        // replaces the previous value.
        MainActivity.authCodeValue = authCodeField.getText().toString();
        if (!MainActivity.authCodeValue.isEmpty()) {
            authenticate(appContext);
        } else {
            // Uses the application context from GlobalContext to show the toast.
            Toast.makeText(GlobalContext.getAppContext(), "Please put authentication code", Toast.LENGTH_SHORT).show();
        }
    }
}
