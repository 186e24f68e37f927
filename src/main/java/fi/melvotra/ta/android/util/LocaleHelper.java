/*
 * Applies a language code to the given context's resources and to the application's resources,
 * then makes it the JVM default locale, so strings from either context and locale-sensitive
 * formatting follow the new language.
 */
package fi.melvotra.ta.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

// Sets the app language to the given locale
public class LocaleHelper {
    public void setLocale(String lang, Context context) {

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        Locale locale = new Locale(lang);

        config.setLocale(locale);

        // Without updateConfiguration the changed locale would not take effect on these resources.
        res.updateConfiguration(config, res.getDisplayMetrics());

        Context applicationContext = context.getApplicationContext();
        Resources applicationResources = applicationContext.getResources();

        Configuration applicationConfiguration = applicationResources.getConfiguration();
        applicationConfiguration.setLocale(locale);
        applicationResources.updateConfiguration(applicationConfiguration, applicationResources.getDisplayMetrics());

        Locale.setDefault(locale);

    }
}
