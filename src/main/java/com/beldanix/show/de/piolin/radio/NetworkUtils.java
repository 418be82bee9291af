package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network flags for the audio cache and the screens' cache sync tasks. They read the active
 * network through the application Context that AudioCacheService hands over when it is created;
 * before that they are all false.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when a network is connected or connecting, so a download can be queued. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /** True when a network is connected, so queued downloads can be resumed. */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
