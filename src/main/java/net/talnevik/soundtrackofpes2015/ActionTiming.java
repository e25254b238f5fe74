/*
 * Integer codes for the moments at which an interstitial helper may run its pending action.
 */
package net.talnevik.soundtrackofpes2015;

/**
 * When an interstitial helper runs its pending action (see InterstitialHelperBase.getState()).
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_PAUSE = 2;
    public static final int ON_PAUSE_OR_DESTROY = 3;
}
