/*
 * Lazily creates one shared ApiClient on first request, so every caller reuses the same AuthClient
 * state.
 */
package app.auth;

import android.content.Context;

public class ApiClient extends AuthClient
{
    private static ApiClient instance;

    private ApiClient(Context context)
    {
        super(context);
    }

    public static ApiClient getInstance(Context context)
    {
        if (instance == null)
        {
            // Stores the application context, which outlives any activity passed in.
            instance = new ApiClient(context.getApplicationContext());
        }

        return instance;
    }
}
