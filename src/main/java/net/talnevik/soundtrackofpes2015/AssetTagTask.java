/*
 * Background task that reads title, artist, album and year from a bundled audio file through
 * MediaMetadataRetriever. doInBackground opens the retriever on the descriptor's byte range and
 * copies the tags with readTags. On every path after that it releases the retriever and closes the
 * descriptor.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track into an AudioItem (null on failure), then closes the
 * descriptor.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTagTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // No descriptor yields null without opening anything, so nothing needs closing.
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because a bundled asset may sit inside a larger file,
            // such as the app package.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an unchecked exception for data it cannot read; that counts as
            // a failed read and yields null rather than a crash.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing tags come back null; uri, description and the track type keep the AudioItem defaults
     * (null, null, ASSET).
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem item = new AudioItem();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    // release() declares IOException from API 29 on, hence the broad catch.
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
