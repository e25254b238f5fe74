/*
 * Opens a remote URL with MediaMetadataRetriever and reuses AssetTagTask's tag reading and
 * release; the result reaches the listener through TrackInfoTask.
 */
package net.talnevik.soundtrackofpes2015;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL into an AudioItem (null on failure).
 */
public class RemoteTagTask extends TrackInfoTask<String> {
    public RemoteTagTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        // No URL means a null result instead of a retriever error.
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends the request with no extra headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetTagTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, so the retriever is released even when reading fails.
            AssetTagTask.release(retriever);
        }
    }
}
