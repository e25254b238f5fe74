/*
 * Records, per audio URI, whether a cached copy exists, plus its download state, progress and file
 * path, all under this object's lock. Callers update entries through the CacheStore setters, and a
 * listener hears of state changes. The map is written to and read from a binary stream. That
 * stream format also backs its Parcelable form, which AudioCacheLoader and AudioCacheSaver pass in
 * intents.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cache items by URI. The setters create the item of an unknown URI; setStatus and setItem tell the
 * listener when the state changes (outside the lock, after the change). The listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One instance shared by every user of EMPTY, so any change to it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * First int of the stream; read refuses any stream that does not start with it.
     */
    private static final int FILE_MAGIC = 0x41434D31; // "ACM1"

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile because it is read outside the lock when notifying.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "net.talnevik.soundtrackofpes2015/audio_cache").getAbsolutePath();
    }

    /**
     * Creates and stores an entry on first use, so any setter makes the URI known; callers already
     * hold the lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        // Copied to a local so a concurrent setListener(null) cannot clear it between the check
        // and the call.
        CacheListener l = listener;
        if (l != null) l.onStatusChanged(uri, status);
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) obtain(uri).progress = progress;
    }

    @Override
    public void setItem(String uri, int progress, CacheItem.CacheState status) {
        if (uri == null || status == null) return;
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            // The change is worked out under the lock, but the listener is called after the lock
            // is released, so it never runs while the map is locked. Setting the same state twice
            // notifies only once.
            changed = item.state != status;
            item.state = status;
        }
        if (changed) notifyStatus(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // A null path is stored as an empty string, matching what getFilePath returns for unknown
        // URIs.
        if (uri != null) obtain(uri).path = path != null ? path : "";
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        if (uri == null || status == null) return;
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.state != status;
            item.state = status;
        }
        if (changed) notifyStatus(uri, status);
    }

    @Override
    public synchronized void setAvailable(String uri, boolean available) {
        if (uri != null) obtain(uri).downloaded = available;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean isKnown(String uri) {
        // True for any URI a setter has touched, even one still in state NONE.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getTempPath(String uri) {
        // Same as the recorded file path; this map keeps no separate temporary name.
        return getFilePath(uri);
    }

    /**
     * A path in the cache folder named after the URI's file name, prefixed with the URI's hash so
     * that two URIs with the same file name do not share a file.
     */
    @Override
    public String createTempPath(String uri) {
        if (uri == null) return "";
        // For example, for a URI ending in "/a&b.mp3" the name a&b.mp3 becomes a_b.mp3, and a hash
        // of 0x1f gives 0000001f_a_b.mp3. A negative hash prints as eight unsigned hex digits.
        // Names over 100 characters keep their last 100, so the extension survives. The path is
        // not recorded here; setPath does that.
        String name = URLUtil.guessFileName(uri, null, null);
        if (name == null || name.length() == 0) name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) name = name.substring(name.length() - 100);
        return new File(getCacheDirPath(), String.format(Locale.US, "%08x_%s", uri.hashCode(), name)).getAbsolutePath();
    }

    /** File format: int magic "ACM1", int count, then per item UTF uri, boolean downloaded, UTF state name, UTF path, int progress. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Synchronized, so the items written form one consistent snapshot; the stream is flushed
        // but not closed, which stays the caller's job.
        out.writeInt(FILE_MAGIC);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // A null state is saved as NONE, so the file always holds a valid state name for it.
            out.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Builds a fresh map with no listener. A truncated stream fails inside readInt or readUTF with
     * EOFException, and a negative count or unknown state name fails with IOException. A URI that
     * appears twice keeps its last entry.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_MAGIC) throw new IOException("Not an audio cache file");
        int count = in.readInt();
        if (count < 0) throw new IOException("Bad item count: " + count);
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.downloaded = in.readBoolean();
            String state = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache state: " + state);
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelled in the file format, so one piece of code lays out the items. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot declare IOException, so a write failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Reads back the byte array written by writeToParcel and parses it with read.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
