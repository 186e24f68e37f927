package fi.melvotra.ta.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

public class NetworkUtil {

    // Returns the first key mapped to the given value, or null if there is none
    public static <K, V> K findKeyByValue(Map<K, V> map, V value) {
        for (K k : map.keySet()) {
            if (value.equals(map.get(k))) return k;
        }
        return null;
    }

    /**
     * Needs GlobalContext to have been created; otherwise getAppContext returns null.
     */
    public static boolean isNetworkConnected(){
        ConnectivityManager cm =
                (ConnectivityManager) GlobalContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

}
