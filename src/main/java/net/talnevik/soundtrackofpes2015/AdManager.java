/*
 * Keeps one interstitial helper for the whole process and shows it over the most recent activity.
 * showContentAd must run first: it records the activity, gives the helper base the application
 * context, and creates and loads the helper once. onActivityRestart then registers the shared
 * receiver, raises restorePending and shows the ad. onInterstitialHandled undoes both once the ad
 * is dealt with.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Holds the program's one interstitial helper and the activity it shows over.
 */
public final class AdManager {
    /**
     * Weak, so holding the last activity here does not keep it alive after it is destroyed.
     */
    private static WeakReference<Activity> activityRef;
    private static InterstitialHelperBase helper;

    /**
     * The layout is shown only while the helper has an ad for it; otherwise it stays GONE.
     */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        activityRef = new WeakReference<Activity>(activity);
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        if (helper == null) {
            helper = new InterstitialHelper();
            helper.load();
        }
        if (layout != null) {
            layout.setVisibility(helper.isAvailable(activity) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the interstitial; with none ready, show() runs the pending action at once. Until it is
     * handled, the shared receiver records the item that the player pauses on.
     */
    public static void onActivityRestart() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || helper == null || !helper.enabled) {
            return;
        }
        InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        // Raised before show() because, with no ad ready, show() runs the action at once, and that
        // action clears the flag again.
        InterstitialHelperBase.restorePending = true;
        helper.show(activity, new Runnable() {
            @Override
            public void run() {
                InterstitialHelperBase.restorePending = false;
            }
        });
    }

    public static void onInterstitialHandled() {
        InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
        InterstitialHelperBase.restorePending = false;
    }
}
