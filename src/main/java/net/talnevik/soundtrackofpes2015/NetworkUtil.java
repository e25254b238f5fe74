/*
 * Reports whether the device has an active network, using a Context that init() stores for later
 * calls.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the application context handed over by init(). Before init() every answer is
 * false.
 */
public final class NetworkUtil {
    /**
     * volatile so that a context set by init on one thread is seen on other threads;
     * getActiveNetworkInfo reads it once into a local.
     */
    private static volatile Context appContext;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        if (context == null) {
            appContext = null;
            return;
        }
        // Keeping the application context avoids holding on to an Activity that was passed in; a
        // null application context falls back to the given one.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Unlike isConnected, this is also true while a connection is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }
}
