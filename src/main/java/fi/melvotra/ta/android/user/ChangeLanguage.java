/*
 * Lets the user pick Finnish, Swedish or English and marks the current choice with one visible
 * image. Each pick marks its image and stores the code for the current user. It then applies the
 * locale, raises WorkPunch.languageChanged and starts an asynchronous PUT of the language through
 * CurrentUserFetcher. Finally it swaps this screen for SettingsActivity without animation.
 * onCreate reads the stored code to place the initial marker.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.PunchStore;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.util.LocaleHelper;

public class ChangeLanguage extends AppCompatActivity {

    /**
     * Application context set in onCreate; it is given to CurrentUserFetcher so the PUT it starts
     * is not tied to this activity, which finishes right away.
     */
    Context context;
    ImageView finnishSelectedImg;
    ImageView swedishSelectedImg;
    ImageView englishSelectedImg;
    PunchStore settings = PunchStore.getInstance(this);

    /**
     * Only "fi", "sv" and "en" are handled, each showing its own marker and hiding the other two.
     * Any other stored code, such as "no_language_available", leaves the images as the layout set
     * them.
     */
    private void updateLanguageSelection(String language) {
        switch (language) {
            case "fi":
                finnishSelectedImg.setVisibility(View.VISIBLE);
                swedishSelectedImg.setVisibility(View.INVISIBLE);
                englishSelectedImg.setVisibility(View.INVISIBLE);
                break;
            case "sv":
                swedishSelectedImg.setVisibility(View.VISIBLE);
                finnishSelectedImg.setVisibility(View.INVISIBLE);
                englishSelectedImg.setVisibility(View.INVISIBLE);
                break;
            case "en":
                englishSelectedImg.setVisibility(View.VISIBLE);
                finnishSelectedImg.setVisibility(View.INVISIBLE);
                swedishSelectedImg.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void changeToEnglishLanguageOnClick(View view) {
        updateLanguageSelection("en");

        String userName = settings.getCurrentUserName();
        // The code must be stored before the PUT starts, because UserRequestTask reads the stored
        // language to build the request body ("en" is sent as "EN").
        settings.setCurrentLanguage(userName,"en");

        LocaleHelper localeHelper = new LocaleHelper();
        localeHelper.setLocale("en",this);

        // Static flag on WorkPunch, set so that screen can see a language change happened.
        WorkPunch.languageChanged = true;
        CurrentUserFetcher userFetcher = new CurrentUserFetcher(context, "PUT");
        userFetcher.fetchCurrentUser();

        // finish and start are each followed by overridePendingTransition(0, 0), so both the
        // closing and the opening animation are suppressed.
        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(0, 0);
    }

    public void changeToFinnishLanguageOnClick(View view) {
        updateLanguageSelection("fi");

        String userName = settings.getCurrentUserName();
        settings.setCurrentLanguage(userName,"fi");

        LocaleHelper localeHelper = new LocaleHelper();
        localeHelper.setLocale("fi",this);

        WorkPunch.languageChanged = true;
        CurrentUserFetcher userFetcher = new CurrentUserFetcher(context, "PUT");
        userFetcher.fetchCurrentUser();

        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(0, 0);
    }

    public void changeToSwedishLanguageOnClick(View view) {
        updateLanguageSelection("sv");

        String userName = settings.getCurrentUserName();
        settings.setCurrentLanguage(userName,"sv");

        LocaleHelper localeHelper = new LocaleHelper();
        localeHelper.setLocale("sv",this);

        WorkPunch.languageChanged = true;
        CurrentUserFetcher userFetcher = new CurrentUserFetcher(context, "PUT");
        userFetcher.fetchCurrentUser();

        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Closes without reopening SettingsActivity, unlike the back button.
     */
    public void closeLanguageActivity(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);

        context = this.getApplicationContext();

        finnishSelectedImg = findViewById(R.id.finnish_language_selected_img);
        swedishSelectedImg = findViewById(R.id.swedish_language_selected_img);
        englishSelectedImg = findViewById(R.id.english_language_selected_img);

        String userName = settings.getCurrentUserName();
        String currentUserLanguage = settings.getCurrentLanguage(userName);

        updateLanguageSelection(currentUserLanguage);
    }
}
