package app.database;

import android.content.Context;

/**
 * Process-wide singleton that keeps the application context so no Activity is retained.
 */
public class PunchStore extends WorkTimeDatabaseHelper {

    private static PunchStore instance;

    public static PunchStore getInstance(Context context) {
        // Initialisation is not synchronized, so concurrent first calls could create two
        // instances.
        if (instance == null) {
            instance = new PunchStore(context.getApplicationContext());
        }
        return instance;
    }

    private PunchStore(Context context) {
        super(context);
    }

}
