/*
 * Tests the playlist manager service, which loads, expands, saves and cancels playlist work, and
 * the audio screen that relies on it. Jobs are intents built by job, load and expand and run
 * through run, which delivers them and returns the status the manager stored. sent collects and
 * clears the manager's broadcast names, so each check sees only what the latest steps sent. The
 * current playlist is static state shared with the manager, so setUp clears it. start tears the
 * screen down, optionally writes a list file of a given age, and starts the screen again.
 */
package net.talnevik.soundtrackofpes2015;

import static net.talnevik.soundtrackofpes2015.Audio227079_PlaylistManager.*;
import static net.talnevik.soundtrackofpes2015.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio227079_playlist.json";
    private static final long HOUR = 3600000L;
    /**
     * The broadcasts of a start with no usable file: the load fails, the bundled tracks are
     * expanded, and the result is saved.
     */
    private static final String BUILT = "PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED";
    private AppHost host;
    private ActivityController<Audio227079> ctl;
    private Audio227079 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        // The current playlist outlives each test, so it is reset here.
        setCurrentPlaylist(null);
    }

    private static Playlist other(int n) {
        // Builds n tracks named s0.wav and up, titled Song 0 and up, with the id and owner class
        // used for the screen's list.
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "s" + i + ".wav";
            titles[i] = "Song " + i;
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio227079/playlist_704652_652434_227079", "O");
        b.ownerClassName = Audio227079.class.getName();
        return b.addTracks(files, titles, null, null).build();
    }

    /** Saves the list as written 'age' ms ago. */
    private void save(String name, long age, Playlist p) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(p).write(new DataOutputStream(b));
        // The timestamp is replaced by now minus age, so age sets how old the file looks; a
        // negative age puts it in the future.
        JSONObject json = new JSONObject(b.toString()).put("timestamp", System.currentTimeMillis() - age);
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(json.toString().getBytes());
        }
    }

    /** Leaves the screen, saves p (if any) as its list file and starts the screen again. */
    private void start(Playlist p, long age) throws Exception {
        if (ctl != null) {
            // The old screen is destroyed and its work delivered first, so its own save cannot
            // overwrite p afterwards.
            ctl.pause().stop().destroy();
            host.deliver();
        }
        if (p != null) {
            save(FILE, age, p);
        }
        // Drops earlier broadcasts, so the next sent() shows only this start.
        sent();
        ctl = host.startScreen();
        screen = ctl.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rows() {
        RecyclerView list = list();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append(',');
        }
        return s.toString();
    }

    /** The manager's broadcasts since the last call. */
    private String sent() {
        StringBuilder s = new StringBuilder();
        for (Intent i : host.shadowApp.getBroadcastIntents()) {
            if (i.getAction().contains("PlaylistManager")) {
                // Keeps the text after the last dot, so an action ending in .PLAYLIST_SAVED gives
                // PLAYLIST_SAVED.
                s.append(i.getAction().replaceAll(".*\\.", "")).append(' ');
            }
        }
        host.shadowApp.clearBroadcastIntents();
        return s.toString().trim();
    }

    private Intent job(String action, String file) {
        Intent i = new Intent(action, null, host.app, Audio227079_PlaylistManager.class);
        return i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME, file);
    }

    private Intent load(String file, long maxAge) {
        return job(LOAD, file).putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand(String file, boolean save) {
        return job(EXPAND, file)
                .putExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_FILES_ARRAY_ID, R.array.Audio227079_track_files)
                .putExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_TITLES_ARRAY_ID, R.array.Audio227079_track_titles)
                .putExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_DESCRIPTIONS_ARRAY_ID, R.array.Audio227079_track_descriptions)
                .putExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_TRACK_TYPES_ARRAY_ID, R.array.Audio227079_track_types)
                .putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_PLAYLIST, save);
    }

    private PlaylistStatus run(Intent intent) {
        host.app.startService(intent);
        host.deliver();
        return readStatus(host.app);
    }

    @Test
    public void startLoadsTheSavedListWhenYoungerThanADay() throws Exception {
        // With no file, the first start builds the bundled list and the second loads the file the
        // first saved. A 23-hour-old file is loaded, while a 25-hour-old one is rebuilt.
        start(null, 0);
        assertEquals(BUILT, sent());
        start(null, 0);
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", sent());
        assertEquals("Track 1,Track 2,Track 3,", rows());
        start(other(2), 23 * HOUR);
        assertEquals("Song 0,Song 1,", rows());
        start(other(2), 25 * HOUR);
        assertEquals(BUILT, sent());
        assertEquals("Track 1,Track 2,Track 3,", rows());
    }

    @Test
    public void loadTellsFreshStaleMissingAndBroken() throws Exception {
        save("b.json", HOUR - 1000, other(2));
        // A load is FRESH when the file's age is within maxAge: an hour less a second is fresh, an
        // hour plus 1 ms is stale. maxAge 0 accepts any age, and a timestamp an hour ahead is
        // STALE even under a two-hour limit.
        assertEquals(FRESH, run(load("b.json", HOUR)));
        save("b.json", HOUR + 1, other(2));
        assertEquals(STALE, run(load("b.json", HOUR)));
        assertEquals(FRESH, run(load("b.json", 0)));
        save("b.json", -HOUR, other(2));
        assertEquals(STALE, run(load("b.json", 2 * HOUR)));
        sent();
        assertEquals(NOT_FOUND, run(load("none.json", HOUR)));
        try (OutputStream out = host.app.openFileOutput("b.json", 0)) {
            // A cut-off JSON body makes the load end in ERROR_LOADING.
            out.write("{\"items\":".getBytes());
        }
        assertEquals(ERROR_LOADING, run(load("b.json", HOUR)));
        // A missing file and a broken one each send NOT_LOADED, while a null file name sends ERROR
        // instead.
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED", sent());
        assertEquals(ERROR_LOADING, run(load(null, HOUR)));
        assertEquals("ERROR", sent());
    }

    @Test
    public void expandBuildsTheListFromTheTrackArraysAndSavesIt() throws Exception {
        // Expansion keeps the id of the list already current, so the list loaded afterwards has id
        // Other/list and the bundled titles.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Other/list", "O").build());
        assertEquals(EXPANDED, run(expand("b.json", false)));
        assertEquals(SAVED, run(expand("b.json", true)));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_EXPANDED PLAYLIST_SAVED", sent());
        setCurrentPlaylist(null);
        assertEquals(FRESH, run(load("b.json", HOUR)));
        Playlist p = getCurrentPlaylist();
        assertEquals("Other/list", p.id);
        assertEquals("Track 3", p.getItem(2).title);
        setCurrentPlaylist(null);
        // With no current list, expansion fails.
        assertEquals(ERROR_EXPANDING, run(expand("b.json", true)));
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws Exception {
        Playlist p = other(4);
        // Shuffle and repeat modes, the shuffle order and the current index must all survive a
        // save and load.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffle();
        p.setCurrentIndex(2);
        setCurrentPlaylist(p);
        assertEquals(SAVED, run(job(SAVE, "b.json")));
        setCurrentPlaylist(null);
        // Saving with no current list fails.
        assertEquals(ERROR_SAVING, run(job(SAVE, "c.json")));
        assertEquals(FRESH, run(load("b.json", HOUR)));
        Playlist q = getCurrentPlaylist();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(p.shuffleMode, q.shuffleMode);
        assertEquals(p.repeatMode, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
    }

    @Test
    public void cancelStopsALoadOrExpansionThatHasNotEnded() throws Exception {
        save("b.json", 0, other(2));
        assertEquals(CANCELLED_LOADING, cancelled(load("b.json", HOUR)));
        // A cancelled load leaves no list, and a cancelled expansion keeps the 2-item list that
        // was current.
        assertNull(getCurrentPlaylist());
        setCurrentPlaylist(other(2));
        assertEquals(CANCELLED_EXPANDING, cancelled(expand("b.json", true)));
        assertEquals(2, getCurrentPlaylist().size());
    }

    private PlaylistStatus cancelled(Intent intent) {
        Audio227079_PlaylistManager manager = host.service(Audio227079_PlaylistManager.class);
        // Worker loopers are paused, so the job from the first start cannot run before the cancel,
        // start id 2, is handed over; deliver then idles them.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).pause();
            }
        }
        manager.onStartCommand(intent, 0, 1);
        manager.onStartCommand(job(CANCEL, null), 0, 2);
        host.deliver();
        return readStatus(host.app);
    }

    @Test
    public void refreshShowsProgressWhileTheListIsRebuilt() throws Exception {
        start(other(2), 0);
        assertEquals("Song 0,Song 1,", rows());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Refresh expands its action view at once and collapses it once the rebuild has been
        // delivered.
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Track 1,Track 2,Track 3,", rows());
        screen.onOptionsItemSelected(refresh);
        // Clearing the current list before delivery makes the expansion fail; the view still
        // collapses, and the screen reads ERROR_EXPANDING.
        setCurrentPlaylist(null);
        host.deliver();
        assertEquals(ERROR_EXPANDING, readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesTheListAndComingBackReloadsIt() throws Exception {
        start(other(40), 0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
        host.idle();
        start(null, 0);
        assertTrue(rows(), rows().startsWith("Song 20,"));
        sent();
        // Stopping the screen saves the list.
        ctl.pause().stop();
        host.deliver();
        assertEquals("PLAYLIST_SAVED", sent());
        // A file written while the screen is stopped gives the rows on restart, while the player's
        // list keeps ALL_TRACKS and SHUFFLE.
        save(FILE, 0, other(2));
        ctl.restart().start().resume();
        host.deliver();
        assertEquals("Song 0,Song 1,", rows());
        Playlist p = host.player.getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
    }

    @Test
    public void busyChecksReadTheStoredStatus() {
        assertEquals(UNKNOWN, readStatus(host.app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // The status is stored by name under STATUS in this preferences file.
            host.app.getSharedPreferences("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager", 0)
                    .edit().putString("STATUS", s.name()).commit();
            // LOADING and EXPANDING count as loading, and SAVING and EXPANDING count as saving.
            assertEquals(s == LOADING || s == EXPANDING, isLoading(host.app));
            assertEquals(s == SAVING || s == EXPANDING, isSaving(host.app));
            assertEquals(s == EXPANDING, isExpanding(host.app));
        }
    }
}
