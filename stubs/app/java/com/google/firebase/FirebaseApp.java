// Stand-in for Firebase's FirebaseApp: initializeApp(Context) keeps the application context for
// FirebaseMessaging, which keeps its registration token in that context's SharedPreferences.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /** Initializes the default app once; later calls return the same instance. */
    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (instance == null)
        {
            // Firebase also loads FirebaseOptions from resources and returns null without them;
            // this stub loads none.
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    /** Returns the default app; initializeApp must have been called first. */
    public static synchronized FirebaseApp getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }
}
