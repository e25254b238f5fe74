/*
 * Background service that saves an audio cache map, passed as a Parcelable extra, into a private
 * file. It reports SAVED, ERROR or CANCELLED by broadcast under its own action prefix.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the private file FILENAME (AudioCacheMap.write format). The map
 * goes to FILENAME + ".tmp" first and replaces the file only when complete, so a failed or
 * cancelled save leaves the previous file as it was.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "net.talnevik.soundtrackofpes2015.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "net.talnevik.soundtrackofpes2015.extra.AUDIO_CACHE";
    private static final String EXTRA_ERROR_MESSAGE = "net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE";
    private static final String BROADCAST = "net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.";

    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // A missing map, or a name that openFileOutput could not take (empty or holding a
        // separator), is refused before any file is touched.
        if (fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0 || map == null) {
            broadcastError(fileName, getString(R.string.error_invalid_parameters));
            return;
        }
        String tempName = fileName + ".tmp";
        try {
            // MODE_PRIVATE truncates any temporary file left from an earlier attempt.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // Closed in finally so the descriptor is released even when write throws; the
                // exception then reaches the catch below.
                out.close();
            }
            // Checked after the write but before the rename, so a cancelled save never replaces
            // the existing file.
            if (destroyed) {
                deleteFile(tempName);
                broadcast("CANCELLED", fileName);
                return;
            }
            File target = getFileStreamPath(fileName);
            // renameTo replaces an existing target in the same directory; when it returns false,
            // the failure becomes an IOException so the catch cleans up.
            if (!getFileStreamPath(tempName).renameTo(target)) throw new IOException("Unable to write " + target);
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial temporary file; the target was never opened for writing.
            deleteFile(tempName);
            broadcastError(fileName, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void broadcast(String what, String fileName) {
        sendBroadcast(new Intent(BROADCAST + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    private void broadcastError(String fileName, String message) {
        sendBroadcast(new Intent(BROADCAST + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
