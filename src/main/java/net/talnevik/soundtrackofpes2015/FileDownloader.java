/*
 * Runs queued download requests as a background service. onHandleIntent reads the source URL,
 * target path and options from each intent, and downloadFile fetches the data into a file while
 * holding a Wi-Fi lock. The outcome goes out as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR broadcasts keyed by the source URL. Cancel requests are caught in onStartCommand, which
 * runs on the main thread while a download runs on the IntentService worker thread. The two
 * threads share the volatile cancel flag, the current URL and the current ProgressListener, whose
 * onProgress return value tells the transfer to stop.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download that reaches the network step, so a cancel reaches the listener
     * of the transfer currently running.
     */
    volatile ProgressListener progressListener;
    /**
     * Set by the worker thread before each download and read on the main thread to match a CANCEL
     * intent's URL.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the transfer ends, when openConnection gives null, or when an
     * existing file is kept. Returns null on a missing uri or path, or on an IOException, which is
     * also broadcast as ERROR.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (uri == null || path == null) return null;
        File file = new File(path);
        // A directory path gets a file name guessed from the URL, so a path of /sdcard/Music and a
        // URL ending in /track.mp3 give /sdcard/Music/track.mp3. The exception for an unguessable
        // name is raised outside the try, so it does not become an ERROR broadcast.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // With overwrite off, an existing file counts as done and no request is made.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only printed, and the download proceeds without the
                    // lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendBroadcast(new Intent("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", uri)
                            .putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", file.getAbsolutePath())
            );

            // A fresh listener per download that starts with the service's cancel flag, so a cancel
            // that came before it is kept.
            progressListener = new ProgressListener(uri);
            progressListener.cancelled = cancelled;
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // FileNotFoundException is an IOException, so a rejected content type lands in the
                // catch below and becomes an ERROR broadcast carrying this message.
                if (unacceptableMimeTypes != null && HttpUtils.hasContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // The listener receives byte counts and can stop the transfer by returning true
                // from onProgress.
                HttpUtils.downloadToFile(conn, file, progressListener);
            }
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage());
        } finally {
            // Runs on success, on the error path and when an unchecked exception escapes, so the
            // lock is not left held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(final String uri) {
        sendBroadcast(new Intent("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.CANCELLED")
                    .putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", uri)
                    .addCategory(Intent.CATEGORY_DEFAULT)
        );
    }

    private void broadcastError(final String uri, final String errorMessage) {
        sendBroadcast(new Intent("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", uri)
            .putExtra("net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE", errorMessage)
        );
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still running on the worker thread stop at its next
        // progress callback, and makes onHandleIntent report it as cancelled.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand.
        if ("net.talnevik.soundtrackofpes2015.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        currentUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");
        String path = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.talnevik.soundtrackofpes2015.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an intent without that extra fetches the file again even
        // if it exists.
        boolean overwrite = intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.OVERWRITE", true);

        // A missing URL or path is reported as ERROR with the invalid-parameters message, and
        // nothing is downloaded.
        if (currentUri == null || path == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the null test, so a download stopped by cancel is reported as CANCELLED
        // even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }
        // A null file here means downloadFile already broadcast the error, so nothing more is
        // sent.
        if (file != null) {
            // AUTOPLAY is only passed through to the DOWNLOADED broadcast for its receivers.
            final boolean playWhenReady = intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", false);
            final String uri = currentUri;
            final String filePath = file.getAbsolutePath();
            sendBroadcast(new Intent("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", uri)
                            .putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", filePath)
                            .putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", playWhenReady)
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.talnevik.soundtrackofpes2015.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");
                // A cancel request without a URI cancels whatever is currently downloading
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // The broadcast names currentUri, the download being stopped, which is null if
                    // none has started yet.
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        // Calling super queues the intent, so CANCEL intents also reach onHandleIntent, which
        // returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener that relays byte counts as PROGRESS broadcasts and carries its own
     * cancel flag, which the service sets.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        // Returns true to abort the transfer
        @SuppressWarnings("unused")
        @Override
        public final boolean onProgress(long transferredBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return asks the
            // transfer to stop.
            if (!cancelled)
            sendBroadcast(new Intent("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.PROGRESS")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fromUri)
                    .putExtra("net.talnevik.soundtrackofpes2015.extra.PROGRESS_BYTES", transferredBytes)
                    .putExtra("net.talnevik.soundtrackofpes2015.extra.TOTAL_BYTES", totalBytes));
            return cancelled;
        }

        @SuppressWarnings("unused")
        @Override
        public final void onTotalBytes(long totalBytes) {
            // Totals accumulate: calls with 1000 and then 500 report 1500. Before any call,
            // PROGRESS carries a total of 0.
            this.totalBytes += totalBytes;
        }
    }
}
