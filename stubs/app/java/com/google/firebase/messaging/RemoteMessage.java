// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message carrying its data payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data)
    {
        this.data = data;
    }

    /** Returns the message's data payload. */
    public Map<String, String> getData()
    {
        // Firebase's getData never returns null; this stub returns the constructor's map, even
        // null.
        return data;
    }
}
