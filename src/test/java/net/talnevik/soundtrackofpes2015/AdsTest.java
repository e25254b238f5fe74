/*
 * Robolectric tests of the interstitial ad helper and of one image setting. AppHost starts the
 * Audio227079 screen, and host.deliver() follows each action before anything is asserted. setUp
 * resets InterstitialHelperBase's static restorePending and pausedItem, which would otherwise
 * carry over between tests, and tearDown unregisters its receiver. The tests cover the hidden ad
 * area and a restart that leaves no restore pending, pausedItem recorded only while a restore is
 * pending, when a pending action runs relative to show, pause and destroy, and Glide's decode
 * format.
 */
package net.talnevik.soundtrackofpes2015;

import static net.talnevik.soundtrackofpes2015.ActionTiming.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private AppHost host;
    private ActivityController<Audio227079> screen;

    @Before
    public void setUp() {
        InterstitialHelperBase.restorePending = false;
        InterstitialHelperBase.pausedItem = null;
        host = new AppHost();
        screen = host.startScreen();
    }

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterReceiver(host.app);
    }

    private void tap(int id) {
        screen.get().findViewById(id).performClick();
        host.deliver();
    }

    private void playThenPause() {
        tap(R.id.play);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.player.getState());
    }

    @Test
    public void adAreaHiddenAndRestartHandlesInterstitialAtOnce() {
        assertEquals(View.GONE, screen.get().findViewById(R.id.contentAdLayout).getVisibility());
        // Takes the screen through a full stop and restart before checking that no restore is left
        // pending.
        screen.pause().stop().restart().start().resume();
        host.deliver();
        assertFalse(InterstitialHelperBase.restorePending);
        Intent state = new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        // No AudioServiceReceiver may be registered for state broadcasts after the restart.
        for (BroadcastReceiver r : host.shadowApp.getReceiversForIntent(state)) {
            assertFalse(r instanceof InterstitialHelperBase.AudioServiceReceiver);
        }
        playThenPause();
        // With no receiver registered, pausing records no item.
        assertNull(InterstitialHelperBase.pausedItem);
    }

    @Test
    public void pausedItemRecordedOnlyWhileRestorePending() {
        InterstitialHelperBase.registerReceiver(host.app);
        playThenPause();
        // Even with the receiver registered, pausing records nothing while restorePending is
        // false.
        assertNull(InterstitialHelperBase.pausedItem);
        InterstitialHelperBase.restorePending = true;
        playThenPause();
        // Once the flag is set, a pause records the current item and clears the flag.
        assertEquals(host.player.getCurrentItem(), InterstitialHelperBase.pausedItem);
        assertFalse(InterstitialHelperBase.restorePending);
    }

    /** Log of show(), then onPause() (when asked) and onDestroyed(), each after a "|". */
    private static String timing(final int state, final boolean shows, boolean pause) {
        final StringBuilder log = new StringBuilder();
        // The anonymous subclass replaces loading, readiness and showing so that show() runs
        // without real ads; getState returns the timing under test.
        InterstitialHelperBase helper = new InterstitialHelperBase() {
            protected void load() {}
            protected boolean isReady() { return shows; }
            protected boolean isAvailable(Activity a) { return shows; }
            protected int getState() { return state; }
            protected boolean tryShow(Activity a) {
                log.append("show ");
                return shows;
            }
        };
        // show must return whether tryShow succeeded; the action logs "A ".
        assertEquals(shows, helper.show(null, () -> log.append("A ")));
        log.append("|");
        if (pause) {
            helper.onPause();
        }
        log.append("|");
        helper.onDestroyed();
        // trim only removes a trailing space, for example "show ||A " becomes "show ||A".
        return log.toString().trim();
    }

    @Test
    public void pendingActionRunsOnceAtItsTiming() {
        // BEFORE_SHOW runs the action before tryShow even when showing fails, and AFTER_SHOW runs
        // it after. ON_PAUSE waits for onPause and is dropped without one, but runs at once when
        // showing fails. ON_PAUSE_OR_DESTROY falls back to onDestroyed.
        assertEquals("A show ||", timing(BEFORE_SHOW, true, true));
        assertEquals("A show ||", timing(BEFORE_SHOW, false, true));
        assertEquals("show A ||", timing(AFTER_SHOW, true, true));
        assertEquals("show |A |", timing(ON_PAUSE, true, true));
        assertEquals("show ||", timing(ON_PAUSE, true, false));
        assertEquals("show A ||", timing(ON_PAUSE, false, true));
        assertEquals("show |A |", timing(ON_PAUSE_OR_DESTROY, true, true));
        assertEquals("show ||A", timing(ON_PAUSE_OR_DESTROY, true, false));
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDeclaredMethod with setAccessible reads Glide's getDecodeFormat whatever its access.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(host.app)));
    }
}
