/*
 * Keeps the application context in a static field, set in onCreate, so code without a Context can
 * reach it.
 */
package fi.melvotra.ta.android.util;

import android.app.Application;
import android.content.Context;

public class GlobalContext extends Application {

    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        context = getApplicationContext();
    }
}
