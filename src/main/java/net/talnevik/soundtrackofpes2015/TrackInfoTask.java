/*
 * Base of the track-info tasks. Subclasses implement doInBackground for their parameter type P,
 * and this class delivers the untyped result on the main thread.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.AsyncTask;

/**
 * Fetches some information about a track in the background and hands it to the listener on the
 * main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onTrackInfoReady(Object result);
    }

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A cancelled task, or one without a listener, delivers nothing, so a listener that
        // cancels its task gets no late result.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoReady(result);
        }
    }
}
