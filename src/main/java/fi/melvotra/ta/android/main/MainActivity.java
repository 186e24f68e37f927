/*
 * Login screen that takes an organization, email and password and decides between direct login and
 * the multi-factor code screen. The send button checks that no field is empty and copies the
 * values into static fields, which MFAActivity reads later. It then checks the network and runs
 * MfaStatusTask. In the callback, an error string shows a message, the static mfaEnabled flag
 * equal to "true" opens MFAActivity, and anything else calls authenticate directly. After a
 * successful direct login, the organization and email are saved in this activity's private
 * preferences, and restoreFields puts them back on every resume. onCreate and onResume both jump
 * straight to the work punch screen when the store reports the current user as logged in. onResume
 * also applies the user's stored language and reloads the visible texts.
 */
package fi.melvotra.ta.android.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.authentication.ForgotPasswordActivity;
import fi.melvotra.ta.android.authentication.LoginTask;
import fi.melvotra.ta.android.authentication.MfaStatusTask;
import fi.melvotra.ta.android.authentication.MfaUrlBuilder;
import fi.melvotra.ta.android.firebase.NotificationRegistrar;
import fi.melvotra.ta.android.punch.PunchResync;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.user.CurrentUserFetcher;
import fi.melvotra.ta.android.user.TenantConfigurationFetcher;
import fi.melvotra.ta.android.user.UserPermissionFetcher;
import fi.melvotra.ta.android.util.LocaleHelper;
import fi.melvotra.ta.android.util.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This activity class is doing user login operations
 */

public class MainActivity extends AppCompatActivity {
    EditText organizationInput;
    EditText emailInput;//email input
    EditText passwordInput;//password input
    TextView forgotPasswordLink;//ForgotPasswordLink
    TextView errorMsg;//error message

    String organization;//organization variable that saves user inputted company name
    String email;//email variable that saves user inputted email
    String password;//password variable that saves user inputted password

    /**
     * The static fields are only assigned in onClickSendBtn, and only once all three inputs are
     * non-empty.
     */
    public static String organizationValue;//organization string value that will be used in other activities
    public static String emailValue;//email string value that will be used in other activities
    public static String passwordValue;//password string value that will be used in other activities
    /**
     * The MFA status callback compares this with the literal "true"; any other value leads to
     * direct login.
     */
    public static String mfaEnabled = "false";//multi-factor authentication string value to check if it's enabled for specific organization
    public static String authCodeValue;//authentication code value that will be taken from user

    TextView emailFocus;//label EditText object used as visual hint
    TextView passwordFocus;//label EditText object used as visual hint
    TextView organizationFocus;//label EditText object used as visual hint
    Context appContext;


    /**
     * Opened in onCreate and closed in onDestroy; authenticate gets its own instance from
     * PunchStore.getInstance.
     */
    PunchStore punchStore;//local database object

    /**
     * getPreferences is scoped to this activity class, so only values written by savePreference
     * come back. A missing key yields an empty field, and the password is not among the restored
     * values.
     */
    private void restoreFields() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String storedOrganization = preferences.getString("ORGANIZATION_NAME", "");
        String storedEmail = preferences.getString("EMAIL_ADDRESS", "");
        organizationInput.setText(storedOrganization);
        emailInput.setText(storedEmail);
    }


    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void savePreference(String key, String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //initiate local database
        appContext = getApplicationContext();
        // Must open before the login-state check below, which reads from the store.
        punchStore = PunchStore.getInstance(appContext);

        forgotPasswordLink = (TextView) findViewById(R.id.passWebLInk);
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());//Make the link clickable.
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });


        String userName = punchStore.getCurrentUserName();
        int userId = punchStore.getUserId(userName);
        // If the user is already logged in, the work punch screen opens. Execution still continues
        // past finish, so the listeners below are attached anyway.
        if (punchStore.getLoginState(userId)) {
            Intent intent = new Intent(MainActivity.this, WorkPunch.class);
            startActivity(intent);
            finish();
        }


        organizationInput = findViewById(R.id.organization);
        organizationFocus = findViewById(R.id.organizationFocus);

        organizationInput.addTextChangedListener(new TextWatcher() {//organization input listener

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing in any of the three fields hides the shared error label. errorMsg is
                // assigned in onResume before the user can type.
                if (s.length() != 0) {
                    errorMsg.setText("");
                    errorMsg.setVisibility(View.INVISIBLE);
                }
            }
        });//end of textWatcher for organization

        organizationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                String text = organizationInput.getText().toString();

                if (!hasFocus) {

                    if (text.isEmpty()) {
                        organizationFocus.setText("");
                        organizationInput.setHint(getString(R.string.organization_hint));
                        // The return skips the hint clear at the end, so an empty, unfocused field
                        // keeps its inner hint.
                        return;

                    } else {

                        organizationFocus.setText(getString(R.string.organization_hint));
                    }

                } else {

                    if (text.isEmpty()) {
                        organizationFocus.setText(getString(R.string.organization_hint));
                        // An empty field gaining focus gets the label slid in from 40 px right and
                        // 50 px down, over 80 ms.
                        Animation animation = new TranslateAnimation(40.0f, 0.0f, 50.0f, 0.0f);
                        animation.setDuration(80);
                        organizationFocus.setAnimation(animation);

                    } else {
                        organizationFocus.setText(getString(R.string.organization_hint));
                    }//end of if empty else
                }

                // Reached in every case except an empty field losing focus; the label carries the
                // wording, so the hint is cleared.
                organizationInput.setHint("");
            }
        });

        //set focus listener and animations listener for email EditText field
        emailInput = findViewById(R.id.user_e_mail);
        emailFocus = findViewById(R.id.user_e_mail_Focus);

        emailInput.addTextChangedListener(new TextWatcher() {//email input listener

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0) {
                    errorMsg.setText("");
                    errorMsg.setVisibility(View.INVISIBLE);
                }
            }
        });//end of textWatcher for email


        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                String text = emailInput.getText().toString();

                if (!hasFocus) {

                    if (text.isEmpty()) {
                        emailFocus.setText("");
                        emailInput.setHint(getString(R.string.email_hint));
                        // Same rule as the organization field: the early return keeps the hint
                        // when the field is empty and unfocused.
                        return;

                    } else {

                        emailFocus.setText(getString(R.string.email_hint));
                    }
                } else {

                    if (text.isEmpty()) {
                        emailFocus.setText(getString(R.string.email_hint));
                        Animation animation = new TranslateAnimation(40.0f, 0.0f, 50.0f, 0.0f);
                        animation.setDuration(80);
                        emailFocus.setAnimation(animation);
                    } else {
                        emailFocus.setText(getString(R.string.email_hint));
                    }

                }

                // Clears the hint whenever the label above is showing the email wording.
                emailInput.setHint("");
            }
        });


        //set focus listener and animations listener for password EditText field

        passwordInput = findViewById(R.id.password);
        passwordFocus = findViewById(R.id.passwordFocus);

        passwordInput.addTextChangedListener(new TextWatcher() {//password input listener
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0) {
                    errorMsg.setText("");
                    errorMsg.setVisibility(View.INVISIBLE);
                }

            }
        });//end of textWatcher for password

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                String text = passwordInput.getText().toString();

                if (!hasFocus) {

                    if (text.isEmpty()) {
                        passwordFocus.setText("");
                        passwordInput.setHint(getString(R.string.password_hint));
                        // The early return keeps the password hint inside an empty, unfocused
                        // field.
                        return;

                    } else {

                        passwordFocus.setText(getString(R.string.password_hint));
                    }

                } else {

                    if (text.isEmpty()) {
                        passwordFocus.setText(getString(R.string.password_hint));
                        Animation animation = new TranslateAnimation(40.0f, 0.0f, 50.0f, 0.0f);
                        animation.setDuration(80);
                        passwordFocus.setAnimation(animation);

                    } else {
                        passwordFocus.setText(getString(R.string.password_hint));
                    }
                }

                // Clears the hint whenever the label above is showing the password wording.
                passwordInput.setHint("");
            }
        });

    }

    /**
     * Moves the app to the background instead of leaving the login screen
     */
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity, so the login
        // screen is still there when the app is brought back.
        moveTaskToBack(true);
    }

    /**
     * This is  listener for login button
     * On successful completion first sends request to check if mfa is enabled for specific organization
     * If it is, the authentication code activity is opened, otherwise the user is authenticated directly
     */
    public void onClickSendBtn(View v) {
        // Looked up again here; onResume also assigns it.
        errorMsg = findViewById(R.id.errorMsg);

        // The fields are read and checked in order, and the first empty one sets the message. For
        // example, with an organization filled in and an empty email, the email message is shown
        // and the password is never read.
        if (TextUtils.isEmpty(organization = organizationInput.getText().toString())) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(getString(R.string.please_fill_organization));
        } else if (TextUtils.isEmpty(email = emailInput.getText().toString())) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(getString(R.string.please_fill_email));
        } else if (TextUtils.isEmpty(password = passwordInput.getText().toString())) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(getString(R.string.fill_password));
        } else {
            organizationValue = organization;
            emailValue = email;
            passwordValue = password;


            // Checked before any request is made, so with no network the MFA status request is not
            // sent.
            if (!NetworkUtil.isNetworkConnected()) {
                errorMsg.setText(getString(R.string.internet_not_available));
                errorMsg.setVisibility(View.VISIBLE);
            } else {

                URL mfaStatusUrl = new MfaUrlBuilder().buildMfaUrl();

                MfaStatusTask mfaTask = new MfaStatusTask(new MfaStatusTask.MfaStatusCallback() {
                    @Override
                    public void onResult(String result) {
                        // The error string is compared first; only when it does not match is
                        // mfaEnabled read.
                        if ("MFA_GET_STATUS_ERROR".equals(result)) {
                            errorMsg.setText(getString(R.string.server_communication_error));
                            errorMsg.setVisibility(View.VISIBLE);
                        } else if (mfaEnabled.equals("true")) {
                            Intent intent = new Intent(MainActivity.this, MFAActivity.class);
                            // This activity is not finished and stays below MFAActivity, which
                            // finishes itself after a successful login.
                            startActivity(intent);
                        } else {
                            authenticate(appContext);
                        }
                    }
                });
                mfaTask.execute(mfaStatusUrl);
            }
        }
    }

    /**
     * This method is containing server authentication logic.
     * @param baseContext - base context;
     */

    public void authenticate(final Context baseContext) {

        final PunchStore punchStore = PunchStore.getInstance(baseContext);

        URL url;
        try {
            // Same endpoint choice as in MFAActivity. Whitespace is removed and names are compared
            // without regard to case, so "Test Company" takes the first endpoint.
            if (organizationValue.replaceAll("\\s", "").equalsIgnoreCase("testcompany") || organizationValue.replaceAll("\\s", "").toLowerCase().endsWith("pilot")) {
                url = new URL("https://auth.dev.example/uaa/oauth/token");
            } else if (organizationValue.replaceAll("\\s", "").equalsIgnoreCase("staging") || organizationValue.replaceAll("\\s", "").equalsIgnoreCase("sles12-test")
                    || organizationValue.replaceAll("\\s", "").equalsIgnoreCase("access-control") || organizationValue.replaceAll("\\s", "").equalsIgnoreCase("abloystaging")) {
                url = new URL("https://auth.staging.example/uaa/oauth/token");
            } else {
                url = new URL("https://auth.prod.example/uaa/oauth/token");
            }

            // The false argument marks the direct login; MFAActivity passes true.
            LoginTask loginTask = new LoginTask(new LoginTask.LoginResultListener() {
                @Override
                public void onResult(String result) {

                    // Only the three listed strings are errors; every other result runs the
                    // post-login steps.
                    switch (result) {
                        case "no_internet":
                            errorMsg.setText(getString(R.string.internet_not_available));
                            errorMsg.setVisibility(View.VISIBLE);
                            break;

                        case "token_error":
                            errorMsg.setText(getString(R.string.username_password_incorrect));
                            errorMsg.setVisibility(View.VISIBLE);
                            break;

                        case "server_communication_error":
                            errorMsg.setText(getString(R.string.server_communication_error));
                            errorMsg.setVisibility(View.VISIBLE);
                            break;

                        default:
                            errorMsg.setVisibility(View.INVISIBLE);

                            CurrentUserFetcher userFetcher = new CurrentUserFetcher(baseContext, "GET");
                            userFetcher.fetchCurrentUser();
                            String userName = punchStore.getCurrentUserName();
                            // The user name and id are read from the store right after the user
                            // fetch is started; the id keys the token and the query time below.
                            int userId = punchStore.getUserId(userName);

                            FirebaseApp.initializeApp(baseContext);

                            // The token arrives asynchronously. A failure skips registration
                            // without any message, and the steps below run without waiting for it.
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
                            // An English locale keeps the year-month-day text the same whatever
                            // the device language is.
                            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now);
                            PunchResync punchResync = new PunchResync(baseContext, today);
                            punchResync.resync();
                            UserPermissionFetcher userPermissionFetcher = new UserPermissionFetcher(baseContext);
                            userPermissionFetcher.fetchPermissions();
                            TenantConfigurationFetcher tenantConfigurationFetcher = new TenantConfigurationFetcher(baseContext);
                            tenantConfigurationFetcher.fetchTenantConfiguration();
                            punchStore.setPunchNotificationLastQueryTime(userId, "no_query_time");
                            punchStore.setCompanyName(userName, organizationValue);
                            // The typed field texts are saved only here, after success, so a
                            // failed attempt never overwrites them. A login finished through
                            // MFAActivity does not save them.
                            savePreference("ORGANIZATION_NAME", organizationInput.getText().toString());
                            savePreference("EMAIL_ADDRESS", emailInput.getText().toString());
                            //finally log in user to work punch activity
                            Intent intent = new Intent(MainActivity.this, WorkPunch.class);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack.
                            finish();
                            break;
                    }
                }
            }, baseContext, false);
            loginTask.execute(url);
        } catch (MalformedURLException e) {
            // A malformed URL is only logged; the user sees no message.
            e.printStackTrace();
        }


    }


    @Override
    protected void onDestroy() {
        // Closes the store opened in onCreate before the activity is torn down.
        punchStore.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() { //on every resume, it will check if the user is logged in or not. If logged in, it will go to the user page else remain in the login page.
        super.onResume();

        String userName = punchStore.getCurrentUserName();
        int userId = punchStore.getUserId(userName);
        // Repeats the onCreate check, so returning to this screen while logged in goes straight to
        // work punch.
        if (punchStore.getLoginState(userId)) {
            Intent intent = new Intent(MainActivity.this, WorkPunch.class);
            startActivity(intent);
            finish();
        }

        String userNamePrm = punchStore.getCurrentUserName();
        String language = punchStore.getCurrentLanguage(userNamePrm);

        // "no_language_available" marks a user with no stored language; in that case the current
        // locale is kept.
        if (!language.equals("no_language_available")) {
            LocaleHelper localeHelper = new LocaleHelper() ;
            // The locale is set first so that the texts loaded below come from the chosen
            // language.
            localeHelper.setLocale(language, this);
        }

        forgotPasswordLink.setText(R.string.forget_password);
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnSendData = (Button) findViewById(R.id.login_button);
        btnSendData.setText(getString(R.string.login_button_text));

        organizationInput.setHint(getString(R.string.organization_hint));
        emailInput.setHint(getString(R.string.email_hint));
        passwordInput.setHint(getString(R.string.password_hint));
        // Assigned here so the text watchers have the label before the first button press.
        errorMsg = findViewById(R.id.errorMsg);
        // Runs on every resume, so the organization and email fields are reset to the last saved
        // values and any unsaved typing in them is replaced.
        restoreFields();
    }


}
