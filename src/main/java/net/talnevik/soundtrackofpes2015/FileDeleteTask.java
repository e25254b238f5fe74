/*
 * Deletes files on an AsyncTask background thread and reports one combined success flag to an
 * optional callback on the main thread.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The result is true when every given path is gone
 * afterwards (a file that was already missing counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0) return Boolean.FALSE;
        boolean result = true;
        for (String path : paths) {
            // A null or empty path counts as a failure, but the remaining paths are still deleted.
            if (path == null || path.length() == 0) {
                result = false;
                continue;
            }
            File file = new File(path);
            // A missing file is skipped; result is cleared only when an existing file fails to
            // delete.
            if (file.exists() && !file.delete()) result = false;
        }
        return Boolean.valueOf(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result is reported as false, and with no callback the result is dropped.
        if (callback != null) callback.onDeleteResult(result != null && result.booleanValue());
    }
}
