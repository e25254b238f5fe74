/*
 * Base class for interstitial ad helpers. Subclasses supply loading, readiness, availability, the
 * actual show and a timing constant from getState. show and the pause and destroy hooks use that
 * constant to decide when the caller's follow-up action runs, and notify AdManager as each
 * interstitial is handled. The follow-up is held in pendingAction and cleared after it runs, so it
 * runs at most once. Static fields are shared by every helper, including one receiver for
 * audio-player state broadcasts that records the paused item while a restore is pending.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    static Context appContext;
    static boolean restorePending;
    static boolean playing;
    static AudioItem pausedItem;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;

    protected abstract void load();

    protected abstract boolean isReady();

    protected abstract boolean isAvailable(Activity context);

    // Tells when the pending action runs relative to the interstitial
    protected abstract int getState();

    public final boolean show(Activity context, Runnable afterAction) {
        this.pendingAction = afterAction;
        if(getState() == ActionTiming.BEFORE_SHOW){
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean shown = tryShow(context);
        // A failed show runs the action at once whatever the timing, so the caller's flow
        // continues without an ad. With BEFORE_SHOW the action is already cleared, and only
        // AdManager is notified again.
        if(!shown || getState() == ActionTiming.AFTER_SHOW){
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return shown;
    }

    protected abstract boolean tryShow(Activity context);

    protected void onClosed(){

    }

    protected final void onPause() {
        if(getState() == ActionTiming.ON_PAUSE|| getState() ==ActionTiming.ON_PAUSE_OR_DESTROY){
            runPendingAction();
        }
        // AdManager is notified on every pause, even when the action waits for destroy.
        AdManager.onInterstitialHandled();
    }
    protected final void onDestroyed(){
        if(getState() == ActionTiming.ON_PAUSE_OR_DESTROY){
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }
    /**
     * Clearing after running keeps a later pause or destroy from repeating an action already run.
     */
    private void runPendingAction(){
        if(pendingAction!=null){
            pendingAction.run();
            pendingAction = null;
        }
    }
    static void registerReceiver(Context context) {
        // The static reference allows only one registration across all helpers until
        // unregisterReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2015.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "net.talnevik.soundtrackofpes2015.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.STATE");
                // The STATE extra must be the exact name of a PlayerState constant, otherwise
                // valueOf throws.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Paused:
                        // Only the first pause after restorePending is set stores the item, and
                        // clearing the flag stops later pauses from overwriting it.
                        if (restorePending) {
                            pausedItem = intent.getParcelableExtra("net.talnevik.soundtrackofpes2015.extra.CURRENT_ITEM");
                            restorePending = false;
                        }
                        break;
                }
            }
        }
    }
}
