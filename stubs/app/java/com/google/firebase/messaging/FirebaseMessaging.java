// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken() gives a registration token
// made on the device (UUID-based), kept in the app's SharedPreferences so it stays the same until a
// new one is issued, as a completed play-services Task.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging
{
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private FirebaseMessaging()
    {
    }

    /** Returns the instance for the default FirebaseApp (FirebaseApp.initializeApp must have run). */
    public static synchronized FirebaseMessaging getInstance()
    {
        FirebaseApp.getInstance();
        if (instance == null)
        {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Returns the stored registration token, issuing and storing one the first time. */
    public Task<String> getToken()
    {
        // Firebase fetches the token from FCM over the network; this stub makes one locally, Task
        // already complete.
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class)
        {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null)
            {
                token = UUID.randomUUID().toString().replace("-", "")
                        + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
        }
        return Tasks.forResult(token);
    }
}
