/*
 * Drives the track context menu of the main screen. Long-pressing a row opens a two-item menu:
 * Track info shows a progress dialog and then an info dialog, and Share starts a send intent. A
 * local HTTP server serves the stream status page, and tracks added through add go into the
 * playlist that both the screen and the player read. Other tests cover cancelling the info task,
 * keeping the dialog and its scroll when the activity is recreated, a missing asset, and the
 * status line parser on its own.
 */
package net.talnevik.soundtrackofpes2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final AudioItem.TrackType STREAM = AudioItem.TrackType.STREAM;
    private static final AudioItem.TrackType REMOTE = AudioItem.TrackType.REMOTE;
    private HttpServer server;
    /**
     * Root URL of the local server, including the free port picked in setUp.
     */
    private String base;
    private AppHost host;
    /**
     * Kept as a controller so that tests can recreate the activity; get returns the current
     * instance, which changes after recreate.
     */
    private ActivityController<Audio227079> screen;

    @Before
    public void setUp() throws Exception {
        // Only /7.html is served and every other path gets a 404, so remote files have no body and
        // any stream details must come from this page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status line fields are 12 current listeners, status 1, peak 40, max 100, 33
            // unique and bitrate 128, followed by a song title that keeps its comma.
            byte[] page = "<html><body>12,1,40,100,33,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        screen = host.startScreen();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Puts a track at the end of the list that the screen and the player share. */
    private int add(String uri, String title, AudioItem.TrackType type, String description) {
        Playlist list = host.player.getPlaylist();
        list.items.add(new AudioItem(uri, title, description, type));
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        host.idle();
        // The new item is appended, so its index is the size minus one.
        return list.size() - 1;
    }

    /** Long-presses the row and taps the context menu item with this title. */
    private Dialog choose(int row, String item) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        // The long press must be handled, and the menu it opens must be the latest dialog, titled
        // with the row's title.
        assertTrue(rowView.performLongClick());
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(((TextView) rowView.findViewById(R.id.row_title)).getText(), shadowOf(menuDialog).getTitle());
        ListView menu = menuDialog.getListView();
        assertEquals(2, menu.getCount());
        int i = 0;
        // Finds the entry whose text matches item; the tests use the two entries Track info and
        // Share.
        while (!item.equals(String.valueOf(menu.getItemAtPosition(i)))) {
            i++;
        }
        shadowOf(menu).performItemClick(i);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog info(int row) {
        // For Track info, the dialog the click opens is the progress dialog, which must already be
        // showing.
        Dialog progress = choose(row, "Track info");
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // After idle, the progress dialog must be gone and a different, showing dialog must be the
        // latest.
        host.idle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden views give null, so a test can tell a section that is not shown from one that is
        // shown but empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfBundledTracks() {
        String[] descriptions = {"First bundled track", "Third bundled track"};
        for (int i = 0; i < 2; i++) {
            // Rows 0 and 2 are the first and third bundled tracks, titled Track 1 and Track 3;
            // neither shows the artist or the stream section.
            Dialog info = info(2 * i);
            assertEquals("Track " + (2 * i + 1), text(info, R.id.title_text));
            assertEquals(descriptions[i], text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        }
    }

    @Test
    public void trackInfoOfStreamsAndRemoteFile() throws Exception {
        int live = add(base + "/;stream.mp3", "Radio", STREAM, null);
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // dead stream's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        int dead = add("http://127.0.0.1:" + closedPort + "/stream", "Silent radio", STREAM, null);
        int remote = add(base + "/song.mp3", "Song", REMOTE, "Remote file");
        Dialog info = info(live);
        // The song title from the status line follows the track title after a blank line, and the
        // listener line combines 12 current with 33 unique.
        assertEquals("Radio\n\nArtist - Song, Live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (33 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        info = info(dead);
        assertEquals("Silent radio", text(info, R.id.title_text));
        // With no status page, the stream section stays hidden and the title is shown alone.
        assertEquals(null, text(info, R.id.shoutcast_text));
        info = info(remote);
        assertEquals("Song", text(info, R.id.title_text));
        // A remote file shows its own title and description even though its URL answers 404.
        assertEquals("Remote file", text(info, R.id.description_text));
    }

    @Test
    public void cancellingProgressCancelsTask() {
        int live = add(base + "/stream", "Radio", STREAM, null);
        List<Runnable> running = new ArrayList<>();
        // Tasks are kept in running instead of being executed, so each cancel happens before the
        // task does any work.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        for (int row : new int[] {1, live}) {
            Dialog progress = choose(row, "Track info");
            progress.cancel();
            host.idle();
            // Each Track info request queues exactly one task, and running it after the cancel
            // must not bring up an info dialog.
            running.remove(0).run();
            host.idle();
            // The cancelled progress dialog is still the latest, so no info dialog followed, both
            // for the bundled track at row 1 and for the stream.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void turningKeepsInfoDialogAndScroll() {
        // Eighty lines make the notes taller than the scroll view, so scrollTo is not clamped back
        // to zero.
        String lines = new String(new char[80]).replace("\0", "line\n");
        for (String title : new String[] {"Long notes", "Longer notes"}) {
            // The title length makes each pass different: Long notes gives /10.mp3 and a scroll of
            // 200, while Longer notes gives /12.mp3 and 240.
            Dialog info = info(add(base + "/" + title.length() + ".mp3", title, REMOTE, lines));
            info.findViewById(R.id.scrollview).scrollTo(0, title.length() * 20);
            screen.recreate();
            host.deliver();
            // Android shows a managed dialog again after the turn; Robolectric does not.
            screen.get().showDialog(2);
            host.idle();
            info = ShadowDialog.getLatestDialog();
            assertEquals(title, text(info, R.id.title_text));
            // The shown dialog has the same track and the same offset, 200 and then 240, so it
            // restored the state of the dialog that was open when the activity was recreated.
            assertEquals(title.length() * 20, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @Test
    public void shareCarriesTrackDescription() {
        int row = add(base + "/song.mp3", "Song", REMOTE, null);
        // Artist, album and year are set on the shared item after it was added, and the share text
        // must include them.
        AudioItem song = host.player.getPlaylist().getItem(row);
        song.artist = "Artist";
        song.album = "Album";
        song.year = "1999";
        // A bundled track shares only its title, while a remote one adds artist, album and year in
        // brackets, followed by its URL.
        String[] expected = {"Listening to Track 2",
                "Listening to Song (Artist, Album, 1999) " + base + "/song.mp3"};
        int[] rows = {1, row};
        for (int i = 0; i < 2; i++) {
            choose(rows[i], "Share");
            // The started intent is read from the application's shadow and must be a plain
            // ACTION_SEND that carries the text.
            Intent sent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(expected[i], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void missingBundledFileShowsNoInfo() {
        // An asset name with no file behind it, so the task has nothing to show.
        Dialog progress = choose(add("missing.wav", "Missing", AudioItem.TrackType.ASSET, "x"), "Track info");
        host.idle();
        // The progress dialog closes but stays the latest, so no info dialog opened.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusLineRules() {
        // Fields are trimmed, the first six are numbers, and everything after the sixth comma,
        // commas included, is the title.
        StreamMetadata line = StreamMetadata.parse(" 5,0,7,50,4,64,Tom, Dick, Harry ");
        assertEquals("Tom, Dick, Harry", line.getSongTitle());
        assertEquals("5 0 7 50 4 64", line.currentListeners + " " + line.streamStatus + " " + line.peakListeners
                + " " + line.maxListeners + " " + line.uniqueListeners + " " + line.bitrate);
        // Six fields with no title, a status that is not a number, and null all give the same
        // shared empty instance, whose title is an empty string.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("5,1,7,50,4,64"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("5,on,7,50,4,64,Song"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse(null));
        assertEquals("", StreamMetadata.empty().getSongTitle());
    }
}
