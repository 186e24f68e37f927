/*
 * Process-wide single PunchStore over WorkTimeDatabaseHelper; synchronized getInstance builds it
 * once, holding the application context.
 */
package app.database;

import android.content.Context;

public class PunchStore extends WorkTimeDatabaseHelper {

    private static PunchStore instance;

    public static synchronized PunchStore getInstance(Context context) {
        if (instance == null) {
            instance = new PunchStore(context.getApplicationContext());
        }
        return instance;
    }

    private PunchStore(Context context) {
        super(context);
    }

}
