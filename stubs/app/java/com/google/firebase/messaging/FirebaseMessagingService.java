// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// onMessageReceived and onNewToken the app's service overrides; whatever delivers a push calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    /** Called with a received push message. */
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    /** Called when a new registration token is issued. */
    public void onNewToken(String token)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
