// A plain stand-in for the ad network: it never has an ad (not ready, not available, tryShow
// fails), so show() runs the pending action at once and the content-ad layout stays hidden.
package net.talnevik.soundtrackofpes2015;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected void load() {
        // No ad network, so there is nothing to load.
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean isAvailable(Activity context) {
        return false;
    }

    @Override
    protected int getState() {
        return ActionTiming.AFTER_SHOW;
    }

    @Override
    protected boolean tryShow(Activity context) {
        return false;
    }
}
