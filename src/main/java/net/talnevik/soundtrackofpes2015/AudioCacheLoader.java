/*
 * Background service that loads the saved audio cache map from a private file and reports the
 * outcome by broadcast. Each request names the file. The worker checks the name, parses the file
 * with AudioCacheMap.read, and sends LOADED with the map, ERROR with a message, or CANCELLED when
 * the service was destroyed while reading. The extra keys use the same strings as
 * AudioCacheSaver's.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME (AudioCacheMap.read format) into a new map and answers LOADED
 * with it. A missing file loads as an empty map; an unreadable one answers ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "net.talnevik.soundtrackofpes2015.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "net.talnevik.soundtrackofpes2015.extra.AUDIO_CACHE";
    private static final String EXTRA_ERROR_MESSAGE = "net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE";
    private static final String BROADCAST = "net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // openFileInput takes only a bare name, so a name with a separator is refused up front as
        // invalid.
        if (fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0) {
            broadcastError(fileName, getString(R.string.error_invalid_parameters));
            return;
        }
        AudioCacheMap map;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // A missing saved file, as on first run, is not an error: the result is an empty map.
            map = new AudioCacheMap();
        } catch (IOException e) {
            // Covers a wrong magic number, a bad count or state, and a truncated file, all of
            // which read reports as IOException.
            e.printStackTrace();
            broadcastError(fileName, e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Checked after reading, so a map parsed while the service was being destroyed is dropped
        // and CANCELLED is sent instead.
        if (destroyed) {
            sendBroadcast(new Intent(BROADCAST + "CANCELLED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_FILENAME, fileName));
            return;
        }
        sendBroadcast(new Intent(BROADCAST + "LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_AUDIO_CACHE, map));
    }

    private void broadcastError(String fileName, String message) {
        sendBroadcast(new Intent(BROADCAST + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
