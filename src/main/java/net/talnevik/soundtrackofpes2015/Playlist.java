/*
 * Holds an ordered list of AudioItem tracks with a current index and shuffle and repeat modes, and
 * moves through it with next and previous. A list comes from one of two places: PlaylistBuilder
 * copies its settings and tracks into a new list, or PlaylistFile parses a saved JSON list, which
 * the Playlist(PlaylistFile, Context) constructor then copies and repairs. In SHUFFLE mode,
 * navigation maps positions to item indexes through shuffleOrder, and a list that still has its
 * in-order list is shuffled lazily on the first move. All playlists share one Random.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one audio screen with the current track and the play modes. The current index
 * always points into items; in SHUFFLE mode next and previous walk shuffleOrder, a permutation of
 * the item indexes.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum PlaylistSource {AUTOMATIC, RESOURCES}

    enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * One Random for every playlist, created lazily by ensureInitialized.
     */
    private static Random random;

    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source;
    public String id;
    public String ownerClassName;
    public String folder;
    public String title;
    public String name;
    public String description;
    public String category;
    public String type;
    public int version;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 means no current track; getCurrentIndex falls back to 0 when the list is not empty.
     */
    private int currentIndex = -1;
    /** The in-order list that resetOrder made; while shuffleOrder is still it, no order was shuffled. */
    private ArrayList<Integer> sequence;

    private Playlist() {
        folder = "";
    }

    /**
     * Rebuilds the list that file.read found; an unread file gives an empty list.
     */
    Playlist(PlaylistFile file, Context context) {
        // Fields are copied from the file's playlist, and its lists are shared rather than copied.
        Playlist read = (file != null) ? file.playlist : null;
        if (read != null) {
            items = (read.items != null) ? read.items : new ArrayList<AudioItem>();
            shuffleOrder = read.shuffleOrder;
            repeatMode = read.repeatMode;
            shuffleMode = read.shuffleMode;
            source = read.source;
            id = read.id;
            ownerClassName = read.ownerClassName;
            title = read.title;
            name = read.name;
            description = read.description;
            category = read.category;
            type = read.type;
            version = read.version;
            currentIndex = read.currentIndex;
        }
        // folder is not saved in the file, so it is derived again from id.
        folder = folderOf(id);
        // A saved order is rebuilt when its length no longer matches the items or when it has gaps
        // or duplicates; for example, [0, 2] for three items fails the size check.
        if (!isPermutation(shuffleOrder, size())) {
            resetOrder();
        }
        // A saved index past the loaded items, or the -1 default, becomes 0 for a non-empty list.
        if (!isValidIndex(currentIndex)) {
            currentIndex = (size() > 0) ? 0 : -1;
        }
    }

    /**
     * synchronized so that two threads shuffling at the same moment cannot each create a Random.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the context's class has its own playlist manager service, which loads, expands
     * and saves the list.
     */
    static boolean isExpandable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            // For a context of class Foo this looks up Foo_PlaylistManager in the context's class
            // loader; the false argument finds the class without running its static initializers.
            Class.forName(ctx.getClass().getName() + "_PlaylistManager", false,
                    ctx.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Takes the part of id before the first slash: "rock/best" gives "rock", an id with no slash
     * is its own folder, and null gives "".
     */
    private static String folderOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return (slash >= 0) ? id.substring(0, slash) : id;
    }

    /**
     * True only when order holds each of 0..size-1 exactly once; a null entry, an out-of-range
     * value or a duplicate fails, so [1, 0, 1] fails at the second 1.
     */
    private static boolean isPermutation(ArrayList<Integer> order, int size) {
        if (order == null || order.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : order) {
            if (index == null || index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Two lists count as the same by id and owner class alone, even when their items or current
     * track differ.
     */
    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Normalizes an index that was never set or now points past the items: 0 for a non-empty list,
     * -1 for an empty one.
     */
    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : (size() > 0 ? 0 : -1);
    }

    /**
     * An out-of-range index is ignored, so the previous current track stays.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Puts the item indexes in a new random order; the current track stays current.
     */
    void shuffle() {
        // Each shuffle starts again from 0..n-1. currentIndex is an item index, not a position in
        // the order, so it needs no update.
        ensureInitialized();
        ArrayList<Integer> order = sequentialOrder(size());
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * In SEQUENTIAL mode, sequence remembers this exact list object so that applyShuffleMode can
     * later tell the order was never shuffled; shuffle() never sets sequence.
     */
    private void resetOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        } else {
            shuffleOrder = sequentialOrder(size());
            sequence = shuffleOrder;
        }
    }

    /**
     * A list built in order and then set to SHUFFLE, as a rebuilt list is, gets shuffled; a
     * shuffled or loaded order stays.
     */
    void applyShuffleMode() {
        // The comparison is by reference, so an order that merely has in-order contents, because
        // it came from a shuffle or a file, is kept.
        if (shuffleMode == ShuffleMode.SHUFFLE
                && (shuffleOrder == sequence || !isPermutation(shuffleOrder, size()))) {
            shuffle();
        }
    }

    private static ArrayList<Integer> sequentialOrder(int size) {
        ArrayList<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Maps an item index to its place in the play order. In SHUFFLE mode it first makes sure
     * shuffleOrder is a shuffled permutation, so a list switched to SHUFFLE after being built is
     * shuffled on its first move.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        applyShuffleMode();
        return shuffleOrder.indexOf(index);
    }

    /**
     * The inverse of positionOf: in SHUFFLE mode, position p plays item shuffleOrder[p], so
     * position must be in 0..size-1.
     */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track. AUTOMATIC keeps the track in ONE_TRACK; past the last track
     * ALL_TRACKS wraps to the first, and otherwise nothing moves and false is returned.
     */
    boolean next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // Writing current back also turns an unset or stale index into a valid one.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            currentIndex = current;
            return true;
        }
        // Example in SHUFFLE with shuffleOrder [2, 0, 1]: item 0 is at position 1, so the next
        // position is 2, which plays item 1. Item 1 is at position 2, so the next position is 3,
        // past the end, and ALL_TRACKS wraps to position 0, which plays item 2.
        int position = positionOf(current) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track; before the first only ALL_TRACKS wraps to the last.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Example in SEQUENTIAL with three items: from item 0 the position becomes -1, so
        // ALL_TRACKS goes to position 2, while OFF or ONE_TRACK returns false and leaves the index
        // unchanged.
        int position = positionOf(getCurrentIndex()) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Collects settings and tracks, and build() turns them into a new Playlist; a cancel() on
     * another thread makes build() give up.
     */
    static class PlaylistBuilder {

        enum Origin {RESOURCES, FILE}

        enum BuilderMode {READY, BUILDING, DONE, CANCELLED}

        String id;
        String title;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        Origin origin = Origin.RESOURCES;
        String name;
        String description;
        String category;
        String type;
        /**
         * volatile so that isCancelled sees a cancel made on another thread without taking the
         * lock; all writes go through the synchronized moveTo and cancel.
         */
        volatile BuilderMode mode = BuilderMode.READY;

        /**
         * build() copies these tracks, so tracks added later do not reach a list that was already
         * built.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
            this(null, null);
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns "" when the array is null, too short or holds null at index; for example, two
         * titles for three files leave the third title empty.
         */
        private static String entry(String[] values, int index) {
            return (values != null && index < values.length && values[index] != null)
                    ? values[index] : "";
        }

        /**
         * One track per file; a missing title or description is "" and a missing type ASSET.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                tracks.add(new AudioItem(entry(files, i), entry(titles, i),
                        entry(descriptions, i), AudioItem.TrackType.fromString(entry(types, i))));
            }
            return this;
        }

        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            // Replaces the tracks collected so far instead of appending to them.
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Once CANCELLED, the mode never changes again; holding the lock makes the check and the
         * write a single step against a concurrent cancel.
         */
        private synchronized boolean moveTo(BuilderMode next) {
            if (mode == BuilderMode.CANCELLED) {
                return false;
            }
            mode = next;
            return true;
        }

        /**
         * Returns null when cancel() came first or while building.
         */
        Playlist build() {
            // This fails only after a cancel; a builder that is DONE can build again and returns a
            // fresh list each time.
            if (!moveTo(BuilderMode.BUILDING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.ownerClassName = ownerClassName;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.type = type;
            playlist.folder = folderOf(id);
            playlist.items = new ArrayList<>(tracks);
            // A SHUFFLE list gets a random order at once; a SEQUENTIAL list gets 0..n-1 recorded
            // as sequence, so switching it to SHUFFLE later reshuffles lazily.
            playlist.resetOrder();
            playlist.currentIndex = (playlist.size() > 0) ? 0 : -1;
            // A cancel that arrives during building wins: the finished list is thrown away and
            // null is returned.
            if (!moveTo(BuilderMode.DONE)) {
                return null;
            }
            return playlist;
        }

        synchronized void cancel() {
            mode = BuilderMode.CANCELLED;
        }

        boolean isCancelled() {
            return mode == BuilderMode.CANCELLED;
        }
    }

    /**
     * A playlist saved as UTF-8 JSON text. write saves the list given to the constructor; read
     * keeps what it parsed for Playlist(PlaylistFile, Context).
     */
    static class PlaylistFile {

        enum FileState {READING, WRITING, COMPLETED, ERROR, CANCELLED}

        /**
         * volatile because read polls it for CANCELLED, and another thread can set that value
         * while a read is running.
         */
        volatile FileState state;
        /**
         * Milliseconds since the epoch when write ran, or the value stored in the file after a
         * read.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Keeps CANCELLED, so a failure during a cancelled read is not reported as an error.
         */
        private void fail() {
            if (state != FileState.CANCELLED) {
                state = FileState.ERROR;
            }
        }

        void write(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // The timestamp is also stored in the JSON, so a later read restores the same value.
            timestamp = System.currentTimeMillis();
            try {
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // A JSON error is rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException("Playlist not written", e);
            }
        }

        /**
         * A missing file throws FileNotFoundException and unreadable text an IOException. A
         * cancel while reading returns early and leaves the state CANCELLED.
         */
        void read(Context context, String fileName) throws IOException {
            state = FileState.READING;
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                fail();
                throw e;
            }
            // The whole file is buffered in memory in 8 KB chunks before parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk; returning here skips parsing and leaves playlist and
                    // timestamp unchanged, and the finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                in.close();
            }
            try {
                // Malformed text or a missing required key throws JSONException, and an unknown
                // enum name throws IllegalArgumentException; both become an IOException naming the
                // file, with state ERROR.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                Playlist read = fromJson(json);
                // A cancel during parsing also discards the result, so playlist is only ever
                // replaced by a fully parsed list.
                if (isCancelled()) {
                    return;
                }
                playlist = read;
                timestamp = json.getLong("timestamp");
                state = FileState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Playlist file " + fileName + " is not valid", e);
            }
        }

        /**
         * org.json drops a key whose value is null, so null fields such as a missing title are
         * left out rather than written as null.
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("ownerClassName", p.ownerClassName);
            json.put("title", p.title);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("type", p.type);
            json.put("version", p.version);
            if (p.source != null) {
                json.put("source", p.source.name());
            }
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // getCurrentIndex always writes a usable index, 0 or -1, instead of a stale value.
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray items = new JSONArray();
            ArrayList<AudioItem> list = (p.items != null) ? p.items : new ArrayList<AudioItem>();
            for (AudioItem item : list) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("trackType", item.trackType.name());
                items.put(entry);
            }
            json.put("items", items);
            // The entries are item indexes in play order; a null shuffleOrder is saved as an empty
            // array.
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null) {
                for (Integer index : p.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            return json;
        }

        /**
         * Maps both an absent key and a JSON null to null, so fields that toJson left out read
         * back as null rather than "".
         */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.ownerClassName = text(json, "ownerClassName");
            p.title = text(json, "title");
            p.name = text(json, "name");
            p.description = text(json, "description");
            p.category = text(json, "category");
            p.type = text(json, "type");
            p.version = json.optInt("version");
            // source is optional, while shuffleMode, repeatMode and items are required and throw
            // JSONException when absent.
            String source = text(json, "source");
            p.source = (source != null) ? PlaylistSource.valueOf(source) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A missing index reads as -1, and the Playlist(PlaylistFile, Context) constructor
            // repairs it along with any out-of-range index.
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"),
                        AudioItem.TrackType.fromString(text(entry, "trackType")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                p.items.add(item);
            }
            // An absent order gives an empty list, which the constructor then rebuilds unless
            // there are no items.
            JSONArray order = json.optJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<>();
            if (order != null) {
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
