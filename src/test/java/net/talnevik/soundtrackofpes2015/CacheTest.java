/*
 * Drives the cache service, the downloader and the audio screen's context menu against a local
 * HTTP server whose replies are known bytes. Each test builds an AppHost and sends intents, either
 * through start or through the screen. deliver runs them to their end, and the test then checks
 * the cache map, the files on disk, the server's hit counts and the broadcasts the app sent. The
 * server counts requests per path in hits. The begun and go semaphores let a test hold a reply
 * partway, so a cancel can arrive while the download is running.
 */
package net.talnevik.soundtrackofpes2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.*;

import net.talnevik.soundtrackofpes2015.CacheItem.CacheState;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * A is the package prefix of actions and extras; E, FD and AC build the extra and broadcast
     * names that last() searches for.
     */
    private static final String A = "net.talnevik.soundtrackofpes2015.", E = A + "extra.",
            FD = "FileDownloader.broadcast.", AC = "AudioCache.broadcast.";
    /**
     * A concurrent map, because the server thread writes it while the test thread reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * begun is released once a /slow reply has sent its first part; go lets that reply send the
     * rest.
     */
    private final Semaphore begun = new Semaphore(0), go = new Semaphore(0);
    private AppHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    /** The path 5000 times; .html is HTML, /gone 404, /slow* waits for go midway. */
    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        cache = host.cache;
        // Port 0 lets the system pick a free port, and base carries the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body = body(path);
        // The type follows the suffix: .html gets a mixed-case HTML type, which lets
        // case-insensitive matching be checked; every other path is served as audio/mpeg.
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
        // The full length is declared up front, so a reply cut short is seen as incomplete; /gone
        // answers 404 and still sends a body.
        ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // Each body is the path repeated 5000 times, so /a gives 2 × 5000 = 10000 bytes, sent
            // as 9000 and then 1000.
            out.write(body, 0, 9000);
            out.flush();
            if (path.startsWith("/slow")) {
                begun.release();
                // Waits for the test at most five seconds; tearDown releases go, so no reply hangs
                // past its test.
                go.tryAcquire(5, TimeUnit.SECONDS);
            }
            out.write(body, 9000, body.length - 9000);
        } catch (IOException | InterruptedException e) {
            // client left
        }
    }

    @After
    public void tearDown() {
        // Releases permits for any reply still held before the server stops.
        go.release(10);
        server.stop(0);
    }

    private static byte[] body(String path) {
        return path.repeat(5000).getBytes();
    }

    private File file(String uri) {
        // The cache service decides where a URI's file lives, and tests look there.
        return new File(cache.getFilePath(uri));
    }

    private void start(String action, String value) {
        // Cache actions ending in CACHE carry FILENAME; all other actions carry FROM_URI.
        host.app.startService(new Intent(A + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(E + (action.endsWith("CACHE") ? "FILENAME" : "FROM_URI"), value));
        host.deliver();
    }

    private Intent last(String name, String uri) {
        // Keeps the latest match, so a loop over names checks the newest broadcast; the result is
        // null when no broadcast carries the URI in either extra.
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (i.getAction().equals(A + name) && (uri.equals(i.getStringExtra(E + "FROM_URI"))
                    || uri.equals(i.getStringExtra(E + "FILE")))) found = i;
        return found;
    }

    private int add(Audio227079 screen, String name) {
        // The remote row is put straight into the adapter's playlist, and its index is returned
        // for the menu helper.
        Playlist list = ((PlaylistAdapter) screen.<RecyclerView>findViewById(R.id.recycler).getAdapter()).playlist;
        list.items.add(new AudioItem(base + name, name, "", AudioItem.TrackType.REMOTE));
        return list.size() - 1;
    }

    private static void menu(Audio227079 screen, int group, int index) {
        // The row index goes in the item id and the chosen entry in the group id, both read by
        // onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Runs the next intent in the downloader; returns its worker. A stopped one goes, as on a device. */
    private Thread startNext() {
        // The downloader is run by hand here rather than through deliver, so its worker thread can
        // be found and joined while the server holds the reply.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Takes the next started intent, with start id 1 every time.
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 1);
        Thread worker = null;
        // The worker is the looper thread whose name ends in [FileDownloader]; the result is null
        // if there is none.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().endsWith("[FileDownloader]")) worker = looper.getThread();
        // Does for this one service what finishStoppedWorkers does.
        if (shadowOf(downloader).isStoppedBySelf()) downloader.onDestroy();
        return worker;
    }

    @Test
    public void downloadFetchesOnceIntoTheCache() throws IOException {
        for (String name : new String[] {"a", "b"}) {
            start("DOWNLOAD", base + name);
            // A second request for the same URI must not fetch again: hits stays at 1 and
            // ALREADY_IN_CACHE is broadcast.
            start("DOWNLOAD", base + name);
            assertArrayEquals(body("/" + name), Files.readAllBytes(file(base + name).toPath()));
            assertEquals(1, (int) hits.get("/" + name));
            for (String sent : new String[] {FD + "PROGRESS", AC + "DOWNLOADING", AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE"})
                assertNotNull(last(sent, base + name));
        }
        start("DOWNLOAD", base + "page.html");
        // A reply typed as HTML leaves the entry in ERROR rather than cached.
        assertEquals(CacheState.ERROR, cache.getStatus(base + "page.html"));
        // With no active network the download is never attempted, and the URI never enters the
        // cache map.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start("DOWNLOAD", base + "c");
        assertFalse(cache.isKnown(base + "c") || hits.containsKey("/c"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Audio227079 screen = host.startScreen().get();
        for (String name : new String[] {"slow1", "slow2"}) {
            String uri = base + name;
            int index = add(screen, name);
            menu(screen, 12, index);
            // Runs the queued download; its worker blocks in the server until go is released.
            startNext();
            // Makes sure the reply is midway before the second menu action.
            assertTrue(begun.tryAcquire(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            menu(screen, 13, index);
            // Runs the next intent in the downloader, while the worker returned here is still
            // inside the held download.
            Thread worker = startNext();
            // Lets the held reply finish, then waits up to five seconds for the worker, so the
            // cancel is handled before deliver runs what it posted.
            go.release();
            worker.join(5000);
            host.deliver();
            assertNotNull(last(FD + "CANCELLED", uri));
            assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
            assertFalse(file(uri).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        for (String name : new String[] {"d1", "d2"}) {
            String uri = base + name;
            start("DOWNLOAD", uri);
            assertTrue(file(uri).exists());
            start("DELETE", uri);
            assertFalse(file(uri).exists() || cache.isCached(uri));
            assertNotNull(last(AC + "DELETED", uri));
        }
        String uri = base + "dir";
        // The cached path is a non-empty directory, which cannot be deleted as a file, so the
        // entry stays cached and ERROR is broadcast.
        File dir = new File(cache.getCacheDirPath(), "dir");
        new File(dir, "inside").mkdirs();
        cache.setPath(uri, dir.getPath());
        cache.setAvailable(uri, true);
        start("DELETE", uri);
        assertTrue(dir.exists() && cache.isCached(uri) && last(AC + "ERROR", uri) != null);
    }

    @Test
    public void saveThenLoadGivesTheMapBack() {
        String one = base + "one", two = base + "two";
        // Each SAVE writes the map held at that moment; each LOAD replaces the map, so loading
        // one.dat drops two, and loading a missing file leaves an empty map.
        cache.setItem(one, 40, CacheState.QUEUED);
        start("SAVE_CACHE", "one.dat");
        cache.setItem(two, 70, CacheState.ERROR);
        cache.setAvailable(two, true);
        start("SAVE_CACHE", "two.dat");
        start("LOAD_CACHE", "one.dat");
        assertEquals(40, cache.getItem(one).progress);
        assertFalse(cache.isKnown(two));
        start("LOAD_CACHE", "two.dat");
        assertTrue(cache.isCached(two) && cache.getStatus(two) == CacheState.ERROR);
        start("LOAD_CACHE", "none.dat");
        assertFalse(cache.isKnown(one));
        // Its own file loads after the one held is saved.
        cache.setItem(two, 5, CacheState.DOWNLOADED);
        // A new screen loads its own index, Audio227079_cache.dat. The check after it shows that
        // no service named AudioCacheLoader was among those started.
        Robolectric.buildActivity(Audio227079.class).setup();
        assertFalse(host.shadowApp.getAllStartedServices().toString().contains("AudioCacheLoader"));
        host.deliver();
        assertEquals("Audio227079_cache.dat", cache.loadedFileName);
        start("LOAD_CACHE", "none.dat");
        assertEquals(5, cache.getItem(two).progress);
        // A load of the file being saved waits for the save, then reads what was saved.
        cache.setItem(two, 60, CacheState.QUEUED);
        // Both calls return before their work is done, and deliver then runs the queued work.
        cache.saveCache("two.dat");
        cache.loadCache("two.dat");
        assertFalse(host.shadowApp.getAllStartedServices().toString().contains("AudioCacheLoader"));
        host.deliver();
        assertEquals(60, cache.getItem(two).progress);
    }

    @Test
    public void firstStartSyncsTheSavedIndexWithTheList() throws IOException {
        // The saved index marks one URI PLAYING, one cached with no file on disk and one QUEUED,
        // and the saved list holds all three as remote tracks.
        String playing = base + "playing", gone = base + "gone", queued = base + "queued";
        cache.setStatus(playing, CacheState.PLAYING);
        cache.setAvailable(gone, true);
        cache.setStatus(queued, CacheState.QUEUED);
        start("SAVE_CACHE", "Audio227079_cache.dat");
        // Empties the map in memory, so only the saved file carries those states.
        cache.cache = new AudioCacheMap();
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio227079/playlist_704652_652434_227079", "S");
        saved.ownerClassName = Audio227079.class.getName();
        String[] uris = {playing, gone, queued};
        // Titles repeat the URIs; descriptions are null.
        saved.addTracks(uris, uris, null, new String[] {"remote", "remote", "remote"});
        // Written under the list file name the screen reads when it starts.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio227079_playlist.json", 0))) {
            new Playlist.PlaylistFile(saved.build()).write(out);
        }
        var controller = host.startScreen();
        // On start, PLAYING becomes STOPPED, a cached entry whose file is missing is dropped, and
        // the queued URI is fetched from the server.
        assertEquals(CacheState.STOPPED, cache.getStatus(playing));
        assertFalse(cache.isCached(gone));
        assertArrayEquals(body("/queued"), Files.readAllBytes(file(queued).toPath()));
        // An index that loads while the list shows is synced, and so is a list that Refresh rebuilds.
        cache.setStatus(playing, CacheState.PLAYING);
        start("SAVE_CACHE", "Audio227079_cache.dat");
        start("LOAD_CACHE", "Audio227079_cache.dat");
        assertEquals(CacheState.STOPPED, cache.getStatus(playing));
        cache.setStatus("track01.wav", CacheState.PLAYING);
        boolean[] repainted = {false};
        // The observer records whether track01.wav is already STOPPED at the moment the adapter
        // reports a change, so the sync must happen before the repaint.
        controller.get().<RecyclerView>findViewById(R.id.recycler).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        repainted[0] = cache.getStatus("track01.wav") == CacheState.STOPPED;
                    }
                });
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.deliver();
        assertTrue(repainted[0]);
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceCached() {
        Audio227079 screen = host.startScreen().get();
        // Group 12 caches the row and leaves the player stopped; group 11 caches it and then plays
        // it, as the checks after each deliver show.
        menu(screen, 12, add(screen, "keep"));
        host.deliver();
        assertTrue(cache.isCached(base + "keep") && host.player.isStopped());
        menu(screen, 11, add(screen, "play"));
        host.deliver();
        assertTrue(cache.isCached(base + "play") && host.player.isPlaying());
        assertEquals(base + "play", host.player.getCurrentItem().uri);
        assertEquals("play", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void contextMenuDownloadsAndDeletes() {
        Audio227079 screen = host.startScreen().get();
        for (int pass = 0; pass < 2; pass++) {
            String play = base + "play" + pass, keep = base + "keep" + pass;
            int index = add(screen, "play" + pass);
            menu(screen, 11, index);
            // The queued intent has no action on the first pass; on the second pass, after the
            // connections were dropped at the end of the first, it carries one.
            assertEquals(pass == 1, host.shadowApp.peekNextStartedService().getAction() != null);
            menu(screen, 12, add(screen, "keep" + pass));
            host.deliver();
            // Each default is the opposite of the expected value, so a missing AUTOPLAY extra
            // fails both checks.
            assertTrue(last(AC + "DOWNLOADED", play).getBooleanExtra(E + "AUTOPLAY", false));
            assertFalse(last(AC + "DOWNLOADED", keep).getBooleanExtra(E + "AUTOPLAY", true));
            assertTrue(file(play).exists());
            menu(screen, 19, index);
            host.deliver();
            assertFalse(file(play).exists() || cache.isCached(play));
            assertTrue(cache.isCached(keep));
            // The service goes: the screen sends intents then.
            for (ServiceConnection c : host.shadowApp.getBoundServiceConnections()) c.onServiceDisconnected(null);
        }
    }

    @Test
    public void httpUtilsChecksTypeAndStatus() throws IOException {
        HttpURLConnection page = HttpUtils.openConnection(base + "page.html", null, null, 5000, 5000);
        // Matching ignores case but needs the whole type: TEXT/HTML matches the served Text/HTML
        // with its charset, while text/htm does not.
        assertTrue(HttpUtils.hasContentType(page, Arrays.asList("TEXT/HTML")));
        assertFalse(HttpUtils.hasContentType(page, Arrays.asList("text/htm")));
        File file = new File(host.app.getCacheDir(), "gone");
        try {
            // A 404 throws an exception whose message is the status line, and no file is left
            // behind.
            HttpUtils.downloadToFile(HttpUtils.openConnection(base + "gone", null, null, 5000, 5000), file, null);
            fail();
        } catch (IOException e) {
            assertEquals("HTTP 404 Not Found", e.getMessage());
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloaderReusesAFileAndNeedsBothPaths() throws IOException {
        File dir = host.app.getCacheDir(), old = new File(dir, "old.mp3");
        Files.write(old.toPath(), new byte[] {1});
        String uri = base + "old.mp3";
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(E + "FROM_URI", uri);
        // The first intent names a folder that already holds old.mp3 and forbids overwriting, so
        // that file is reported as downloaded without a request. The second intent has no TO_PATH
        // and is rejected.
        host.app.startService(new Intent(intent).putExtra(E + "TO_PATH", dir.getPath()).putExtra(E + "OVERWRITE", false));
        host.app.startService(intent);
        host.deliver();
        assertFalse(hits.containsKey("/old.mp3"));
        assertEquals(old.getPath(), last(FD + "DOWNLOADED", uri).getStringExtra(E + "TO_PATH"));
        assertEquals("Invalid download parameters", last(FD + "ERROR", uri).getStringExtra(E + "ERROR_MESSAGE"));
    }
}
