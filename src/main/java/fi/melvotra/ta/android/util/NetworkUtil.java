/*
 * Reports whether an active network exists and is connected, using the static application context,
 * so GlobalContext.onCreate must have run first.
 */
package fi.melvotra.ta.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkConnected(){
        ConnectivityManager cm =
                (ConnectivityManager) GlobalContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

}
