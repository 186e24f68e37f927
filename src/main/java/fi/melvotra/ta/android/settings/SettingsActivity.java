/*
 * Runs the settings screen: user details, a notification switch, links to language, password,
 * feedback and privacy policy, logout, and a navigation drawer. onCreate only loads the layout,
 * the shared PunchStore and the drawer views. onResume does the rest each time the screen returns,
 * and onPause undoes its receiver registration. A GetCurrentUserDetails broadcast restarts the
 * activity so fresh details are read. The static isActive flag is true from onResume until onPause
 * or onStop.
 */
package fi.melvotra.ta.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.NavigationAdapter;
import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.authentication.ChangePasswordActivity;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.feedback.FeedbackActivity;
import fi.melvotra.ta.android.firebase.NotificationRegistrar;
import fi.melvotra.ta.android.main.MainActivity;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.user.ChangeLanguage;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    Context appContext;

    PunchStore dataStore;

    /**
     * Static, so it can be read without an instance. It is set in onResume and cleared in both
     * onPause and onStop.
     */
    public static boolean isActive = false;

    SwitchCompat notificationSwitch;

    DrawerLayout drawerLayout;

    ListView navList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        appContext = getApplicationContext();

        dataStore = PunchStore.getInstance(appContext);

        drawerLayout = findViewById(R.id.settingsDrawerLayout);
        navList = findViewById(R.id.settingsNavList);
    }

    /**
     * Reports the system-level notification setting for this app, separate from the user's choice
     * stored in PunchStore.
     */
    private boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Fills both the drawer header and the settings page from the store. A stored "null" string or
     * an empty value for name, email or company shows the not-available text, while the phone
     * number is shown exactly as stored.
     */
    private void showUserDetails() {

        String userName = dataStore.getCurrentUserName();
        String name = dataStore.getRealName(userName);
        String email = dataStore.getEmailAddress(userName);
        String companyName = dataStore.getCompanyName(userName);
        String phoneNumber = dataStore.getPhoneNumber(userName);

        if (name.equals("null") || name.isEmpty()) {
            name = getString(R.string.not_available);
        }

        if (email.equals("null") || email.isEmpty()) {
            email = getString(R.string.not_available);
        }

        if (companyName.equals("null") || companyName.isEmpty()) {
            companyName = getString(R.string.not_available);
        }

        TextView nameInNavigationView = findViewById(R.id.navHeaderUserNameLong);
        nameInNavigationView.setText(name);
        TextView emailInNavigationView = findViewById(R.id.navHeaderEmailAddress);
        emailInNavigationView.setText(email);
        TextView companyInNavigationView = findViewById(R.id.navHeaderCompanyName);
        companyInNavigationView.setText(companyName);

        TextView nameInSettings = findViewById(R.id.name_in_settings);
        nameInSettings.setText(name);
        TextView emailInSettings = findViewById(R.id.email_in_settings);
        emailInSettings.setText(email);
        TextView companyInSettings = findViewById(R.id.company_name_in_settings);
        companyInSettings.setText(companyName);
        TextView phoneNumberInSettings = findViewById(R.id.phone_number_in_settings);
        phoneNumberInSettings.setText(phoneNumber);
    }

    /**
     * Unlike the other links, this one finishes the settings screen after starting the language
     * screen.
     */
    public void changeLanguageOnClick(View view) {
        Intent changeLanguage = new Intent(SettingsActivity.this, ChangeLanguage.class);
        startActivity(changeLanguage);
        finish();
    }

    /**
     * Starting an activity from the application context rather than from the activity needs
     * FLAG_ACTIVITY_NEW_TASK, or Android throws. The same holds for the feedback intent and the
     * drawer intents.
     */
    public void changePasswordOnClick(View view) {
        Intent changePassword = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
        changePassword.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(changePassword);
    }

    public void feedbackOnClick(View view) {
        Intent feedback = new Intent(SettingsActivity.this, FeedbackActivity.class);
        feedback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(feedback);
    }

    /**
     * Finishes this task's activities that share this affinity and opens MainActivity in a new
     * task. It then marks the user logged out and asks for removal of that user's Firebase
     * registration. finishAffinity only schedules the finishing, so the store calls below still
     * run and still see the current user.
     */
    public void logoutOnClick(View view) {
        finishAffinity();
        drawerLayout.closeDrawer(Gravity.START);
        Intent loginIntent = new Intent(appContext, MainActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(loginIntent);

        int loggedOutId;
        String currentUserName = dataStore.getCurrentUserName();

        loggedOutId = dataStore.getUserId(currentUserName);

        // Login state is stored as the string "false", not as a boolean.
        dataStore.setLoginState(loggedOutId, "false");

        String firebaseRegistrationId = dataStore.getFirebaseRegistrationId(loggedOutId);

        // remove firebase registration, because user has logged out.
        NotificationRegistrar notificationRegistrar =
                new NotificationRegistrar(appContext, firebaseRegistrationId, "remove");
        // send registration removal request.
        notificationRegistrar.sendRegistration();
    }

    /**
     * Opens the privacy page for the user's server with an ACTION_VIEW intent. A missing company
     * name becomes "notAvailable", which matches no rule and so gives the production page. The
     * rules are the same as the server choice in PunchResync.
     */
    public void onClickPrivacyPolicy(View view) {

        String currentUserName = dataStore.getCurrentUserName();
        String companyName = dataStore.getCompanyName(currentUserName);

        if (companyName.equals("null") || companyName.isEmpty()) {
            companyName = "notAvailable";
        }

        String privacyPolicyAddress;

        if (companyName.equalsIgnoreCase("testcompany") || companyName.toLowerCase().endsWith("pilot")) {
            privacyPolicyAddress = "https://dev.timeapp.example/privacypolicy";
        } else if (companyName.equalsIgnoreCase("staging") || companyName.toLowerCase().endsWith("sles12-test") || companyName.toLowerCase().endsWith("access-control")
        || companyName.toLowerCase().endsWith("partnerstaging")) {
            privacyPolicyAddress = "https://staging.timeapp.example/privacypolicy";
        } else {
            privacyPolicyAddress = "https://timeapp.example/privacypolicy";
        }

        Uri webpage = Uri.parse(privacyPolicyAddress);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * Registered only while the screen is resumed, so a broadcast sent while it is paused is not
     * received.
     */
    private BroadcastReceiver userDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("GetCurrentUserDetails".equals(String.valueOf(intent.getAction()))) {

                // Restarts the activity so that the user details are shown again
                finish();
                // Zero animations around both the finish and the restart make the reload look like
                // it happens in place.
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        }
    };

    // This is called when the activity is destroyed
    @Override
    protected void onDestroy() {
        // Closes the store before the superclass teardown; the receiver was already removed in
        // onPause.
        dataStore.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // Pairs with registerReceiver in onResume. Unregistering a receiver that is not registered
        // would throw IllegalArgumentException.
        unregisterReceiver(userDetailsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        TextView versionTextView = findViewById(R.id.version);
        // Fixed text, not read from the installed package.
        versionTextView.setText("2.68");

        isActive = true;
        registerReceiver(userDetailsReceiver, new IntentFilter("GetCurrentUserDetails"));

        notificationSwitch = findViewById(R.id.notification_change_switch);

        String currentUser = dataStore.getCurrentUserName();

        // The switch shows on only when the user's stored choice and the system setting both allow
        // notifications. Writing the result back keeps the store in step: a stored true with
        // system notifications off ends as false.
        if (dataStore.getNotificationStatus(currentUser) & areNotificationsEnabled()) {
            dataStore.setNotificationStatus(currentUser, true);
            notificationSwitch.setChecked(true);
        } else {
            // notifications are disabled in the app or in system settings.
            dataStore.setNotificationStatus(currentUser, false);
            notificationSwitch.setChecked(false);
        }

        // Attached after the initial state is set, so on first display that setChecked is not
        // handled as a user toggle.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                String currentUser = dataStore.getCurrentUserName();

                if (isChecked & areNotificationsEnabled()) {
                    dataStore.setNotificationStatus(currentUser, true);
                    notificationSwitch.setChecked(true);
                } else {
                    // If the system blocks notifications, the switch cannot stay on. A user turning
                    // it on is sent to the app's notification settings, which uses the extras older
                    // Android versions read.
                    if (isChecked & !areNotificationsEnabled()) { // app notifications are disabled in settings
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivity(intent);
                        // Resetting the switch calls this listener again with isChecked false.
                        // That second call skips the settings intent and only stores false, and
                        // the outer call then stores false again.
                        notificationSwitch.setChecked(false);
                    }
                    dataStore.setNotificationStatus(currentUser, false);
                }
            }
        });

        // The order of these items fixes the drawer positions used by the click listener below.
        List<String> navItems = new ArrayList<>();

        // Add menu items
        navItems.add(getString(R.string.home));
        navItems.add(getString(R.string.overview));
        navItems.add(getString(R.string.settings));

        // Set the adapter that contains the menu items
        NavigationAdapter navAdapter = new NavigationAdapter(appContext, navItems);
        navList.setAdapter(navAdapter);

        // Set the click listener for each item in the drawer
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of navItems above. Settings (2) only closes the
                // drawer. Any other position returns without closing it.
                switch (position) {
                    case 0:
                        Intent punchView = new Intent(SettingsActivity.this, WorkPunch.class);
                        punchView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Starts a new WorkPunch screen each time; this activity is not finished,
                        // and the overview case does the same.
                        appContext.startActivity(punchView);
                        break;
                    case 1:
                        Intent overviewActivity = new Intent(SettingsActivity.this, OverviewActivity.class);
                        overviewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(overviewActivity);
                        break;
                    case 2:
                        break;
                    default:
                        return;
                }

                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        // show logged in user details in the UI
        showUserDetails();

    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Takes a View so it can serve as a click handler, and opens the drawer from the start side.
     */
    public void openSettingsNavigation(View v) {
        drawerLayout.openDrawer(Gravity.START);
    }
}
