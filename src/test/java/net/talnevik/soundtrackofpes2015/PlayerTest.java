/*
 * Exercises the audio screen and the player service together on a screen started by AppHost. Each
 * helper taps a view, a row or a menu item and then calls deliver, so intents, binder calls and
 * looper work settle before the checks read the UI and the player. run moves the main looper's
 * clock forward, which is how track ends and timers are reached with the fixed 90000 ms length.
 * The bundled list shows three rows titled Track 1 to Track 3, and most tests repeat their checks
 * on two rows. navigationFollowsModes tests Playlist alone, with no screen.
 */
package net.talnevik.soundtrackofpes2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    AppHost host;
    /**
     * Replaced, together with a, whenever a test rebuilds the screen.
     */
    ActivityController<Audio227079> screen;
    Audio227079 a;

    @Before
    public void start() {
        host = new AppHost();
        screen = host.startScreen();
        a = screen.get();
    }

    View v(int id) {
        return a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    SeekBar bar() {
        return (SeekBar) v(R.id.seekbar);
    }

    View row(int i) {
        // The child index matches the list position because all three rows fit on screen.
        return ((RecyclerView) v(R.id.recycler)).getChildAt(i);
    }

    void tapRow(int i) {
        row(i).performClick();
        host.deliver();
    }

    void tap(int id) {
        v(id).performClick();
        host.deliver();
    }

    Menu menu() {
        return ((Toolbar) v(R.id.toolbar)).getMenu();
    }

    void menu(int id) {
        menu().performIdentifierAction(id, 0);
        host.deliver();
    }

    void context(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.deliver();
    }

    void run(long ms) {
        // Runs the main-thread posts that fall due within ms, then drains services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    String shared() {
        // Pops the activity intent that the share item started and reads its text.
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    void assertPlaying(String title, String time) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(time, text(R.id.time_current));
        assertEquals(View.VISIBLE, v(R.id.pause).getVisibility());
        assertEquals(View.GONE, v(R.id.play).getVisibility());
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void tapRowPlaysIt() {
        for (int i = 1; i <= 2; i++) {
            tapRow(i);
            assertPlaying("Track " + (i + 1), "0:00");
            // The bar's maximum is the track length in ms, and 90000 ms shows as 1:30.
            assertEquals(AppHost.TRACK_MS, bar().getMax());
            assertEquals("1:30", text(R.id.time_total));
            run(5500);
            assertPlaying("Track " + (i + 1), "0:05");
            // The bar is checked to within 100 ms of 5000, after 5500 ms of clock that shows as
            // 0:05.
            assertEquals(5000, bar().getProgress(), 100);
        }
    }

    @Test
    public void pauseKeepsPositionAndBlinks() {
        for (int i = 0; i <= 1; i++) {
            tapRow(i);
            run(3500);
            tap(R.id.pause);
            // The position at the moment of pausing; it must not move while paused.
            int at = host.player.getCurrentPosition();
            assertTrue(host.player.isPaused());
            assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
            run(500);
            // Half a second after pausing the elapsed time is hidden, and tapping play shows it
            // again.
            assertEquals(View.INVISIBLE, v(R.id.time_current).getVisibility());
            run(3000);
            assertEquals(at, host.player.getCurrentPosition());
            tap(R.id.play);
            assertEquals(View.VISIBLE, v(R.id.time_current).getVisibility());
            run(2000);
            // 3.5 s played before the pause plus 2 s after play gives 0:05.
            assertPlaying("Track " + (i + 1), "0:05");
        }
    }

    @Test
    public void stopFromMenuResetsBar() {
        // Covers rows 0 and 2.
        for (int i = 0; i <= 2; i += 2) {
            tapRow(i);
            run(4000);
            menu(R.id.stop);
            assertTrue(host.player.isStopped());
            assertEquals(0, bar().getProgress());
            assertEquals("0:00", text(R.id.time_current));
            assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
        }
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrTheSelection() {
        tapRow(0);
        tap(R.id.next);
        assertPlaying("Track 2", "0:00");
        tap(R.id.next);
        assertPlaying("Track 3", "0:00");
        tap(R.id.prev);
        assertPlaying("Track 2", "0:00");
        // One full track length ends Track 2, and Track 3 starts at 0:00; at the end of Track 3
        // the player stops.
        run(AppHost.TRACK_MS);
        assertPlaying("Track 3", "0:00");
        run(AppHost.TRACK_MS);
        assertTrue(host.player.isStopped());
        // While stopped, previous moves only the selected row and never starts playback.
        tap(R.id.prev);
        assertTrue(host.player.isStopped());
        assertTrue(row(1).isActivated());
        tap(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertTrue(host.player.isStopped());
    }

    @Test
    public void dragSeeks() {
        tapRow(0);
        drag(0.5f);
        // Half of 90000 is 45000 and a quarter is 22500; 2000 ms of slack covers the bar's pixel
        // steps.
        assertEquals(45000, host.player.getCurrentPosition(), 2000);
        tapRow(2);
        drag(0.25f);
        assertEquals(22500, host.player.getCurrentPosition(), 2000);
    }

    void drag(float at) {
        SeekBar bar = bar();
        // x is the point at fraction at of the track between the paddings; with 10 px paddings and
        // a width of 220, 0.5 gives 10 + 0.5 × 200 = 110.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one time and one place, so the bar sees a press, a move and a
            // release at x.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        host.deliver();
    }

    @Test
    public void shuffleAndRepeatModesHoldAndLead() {
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Shuffle is tapped until it is on and its order differs from the plain one, because a
        // shuffle can come out as 0, 1, 2.
        do {
            tap(R.id.indicator_shuffle);
        } while (!"Shuffle is on".equals(ShadowToast.getTextOfLatestToast()) || order().equals(List.of(0, 1, 2)));
        List<Integer> order = order();
        // The screen is destroyed and rebuilt, and both modes and the exact order must survive.
        screen.pause().stop().destroy();
        screen = host.startScreen();
        a = screen.get();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertEquals(order, order());
        tapRow(order.get(1));
        run(AppHost.TRACK_MS);
        // Under single-track repeat the same track starts again at 0:00 after its full length.
        assertPlaying("Track " + (order.get(1) + 1), "0:00");
        menu(R.id.repeat_mode_all);
        tap(R.id.next);
        // Under repeat all, Next follows the shuffle order, and the end of its last entry wraps to
        // the first.
        assertPlaying("Track " + (order.get(2) + 1), "0:00");
        run(AppHost.TRACK_MS);
        assertPlaying("Track " + (order.get(0) + 1), "0:00");
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
        tapRow(2);
        run(AppHost.TRACK_MS);
        // In plain order with no repeat, the last row ends and the player stops.
        assertTrue(host.player.isStopped());
    }

    @Test
    public void refreshAndReturnKeepThePlayingTrackCurrent() {
        menu(R.id.repeat_mode_all);
        tapRow(2);
        menu(R.id.refresh);
        // Refresh rebuilds the list, yet row 2 stays current, and under repeat all Next wraps to
        // Track 1.
        assertCurrentThenNext(2);
        screen.pause().stop();
        // The previous check left the player on row 0; a full track length while the screen is
        // stopped moves it to row 1, which the returning screen must show.
        run(AppHost.TRACK_MS);
        screen.restart().start().resume();
        host.deliver();
        assertCurrentThenNext(1);
    }

    /** The selected row, the player's item and the title are the same track; Next follows on. */
    void assertCurrentThenNext(int i) {
        assertTrue(row(i).isActivated());
        assertEquals("Track " + (i + 1), host.player.getCurrentItem().title);
        assertEquals("Track " + (i + 1), text(R.id.track_title));
        assertTrue(host.player.isPlaying());
        tap(R.id.next);
        // (i + 1) % 3 + 1 is the title number of the next row with wrap-around; for i = 2 it gives
        // Track 1.
        assertPlaying("Track " + ((i + 1) % 3 + 1), "0:00");
    }

    @Test
    public void refreshKeepsShufflePlayingShuffled() {
        menu(R.id.shuffle_mode_on);
        int tries = 0;
        // Refresh reshuffles; it is repeated up to 20 times until the order is not the plain one.
        do {
            menu(R.id.refresh);
        } while (order().equals(List.of(0, 1, 2)) && ++tries < 20);
        List<Integer> order = order();
        assertNotEquals(List.of(0, 1, 2), order);
        tapRow(order.get(0));
        tap(R.id.next);
        assertPlaying("Track " + (order.get(1) + 1), "0:00");
    }

    List<Integer> order() {
        // A copy, so a saved order does not change along with the player's list.
        return new ArrayList<>(host.player.getPlaylist().shuffleOrder);
    }

    void assertChecked(int... ids) {
        // Rebuilds the menu and idles, so the checked states reflect the current modes before they
        // are read.
        a.invalidateOptionsMenu();
        host.idle();
        for (int id : ids) {
            assertTrue(menu().findItem(id).isChecked());
        }
    }

    @Test
    public void shareTellsWhatPlays() {
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", shared());
        menu(R.id.stop);
        // After a stop, Next moves to Track 3 and share names it, so share follows the current
        // item even when nothing plays.
        tap(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Track 3", shared());
    }

    @Test
    public void contextMenuActsOnTheRow() {
        context(14, 2);
        assertPlaying("Track 3", "0:00");
        run(3000);
        // Group 16 on row 0 while row 2 plays leaves playback going; the same group on row 2
        // pauses it.
        context(16, 0);
        assertTrue(host.player.isPlaying());
        context(16, 2);
        assertTrue(host.player.isPaused());
        context(18, 2);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, host.player.getCurrentPosition());
        context(15, 1);
        assertPlaying("Track 2", "0:00");
        context(17, 1);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void unopenableTrackStopsWithError() {
        tapRow(0);
        // Editing the item in the player's own playlist makes the next track unopenable.
        host.player.getPlaylist().items.get(1).uri = "missing.wav";
        tap(R.id.next);
        assertEquals("Unable to play Track 2", text(R.id.track_title));
        assertTrue(host.player.isStopped());
        assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        // A list without a folder names its bundled tracks by their asset path.
        host.player.getPlaylist().folder = "";
        host.player.getPlaylist().items.get(2).uri = "Audio227079/track03.wav";
        tapRow(2);
        assertPlaying("Track 3", "0:00");
    }

    @Test
    public void navigationFollowsModes() {
        // Three tracks with null titles, descriptions and types.
        Playlist p = new Playlist.PlaylistBuilder("f/l", "l")
                .setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        String walk = "";
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            // Each mode starts from the last index, 2, so the walk reaches both ends.
            p.setCurrentIndex(2);
            walk += steps(p) + "|";
        }
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        p.setCurrentIndex(0);
        walk += steps(p);
        // One segment per RepeatMode in declaration order, then the shuffled walk. From 2, the
        // first stops at both ends, the second replays 2 on AUTOMATIC, and the third wraps both
        // ways. The shuffled walk follows order 2, 0, 1 from index 0, so AUTOMATIC goes to 1 and
        // MANUAL finds no later entry.
        assertEquals("A- M- P1 P0 P- M1|A2 M- P1 P0 P- M1|A0 M1 P0 P2 P1 M2|A1 M- P0 P2 P- M0", walk);
    }

    /** Ends of the list with AUTOMATIC, MANUAL and previous moves; "-" where nothing moves. */
    String steps(Playlist p) {
        // Each step shows the new index, or "-" when next or previous returns false.
        String s = "A" + (p.next(Playlist.AdvanceMode.AUTOMATIC) ? p.getCurrentIndex() : "-");
        s += " M" + (p.next(Playlist.AdvanceMode.MANUAL) ? p.getCurrentIndex() : "-");
        for (int i = 0; i < 3; i++) {
            s += " P" + (p.previous() ? p.getCurrentIndex() : "-");
        }
        return s + " M" + (p.next(Playlist.AdvanceMode.MANUAL) ? p.getCurrentIndex() : "-");
    }
}
