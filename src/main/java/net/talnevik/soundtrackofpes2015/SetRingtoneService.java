/*
 * Handles one request at a time on the IntentService worker thread. RINGTONE_TYPE selects the
 * public folder, the name used in messages and the MediaStore flag column. After the item is
 * checked, the track is copied to a file, registered in MediaStore and set as the system default.
 * copyTrack fetches the bytes from assets or over HTTP, copy moves bytes between streams, and
 * sendError reports each failure by broadcast. From Android 10 the file is a temporary cache copy
 * streamed into a pending MediaStore row; before that it lives in the public folder and is
 * recorded by its path.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers RINGTONE_SET (RINGTONE_TYPE, RINGTONE_URI)
 * or ERROR (ERROR_MESSAGE); after an ERROR the default is unchanged.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM and AUDIO_FOLDER are request extras; RINGTONE_TYPE is used both in the request
     * and in the reply; RINGTONE_SET and ERROR are the reply actions.
     */
    static final String AUDIO_ITEM = "net.talnevik.soundtrackofpes2015.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "net.talnevik.soundtrackofpes2015.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_URI = "net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_URI";
    static final String RINGTONE_SET = "net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "net.talnevik.soundtrackofpes2015.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // -1 matches none of the RingtoneManager types, so a missing extra reaches the default
        // branch and an error.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        String directory;
        int typeNameId;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameId = R.string.ringtone;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameId = R.string.notification_sound;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeNameId = R.string.alarm_sound;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                sendError("Invalid type: " + type);
                return;
        }
        // The type is checked first, so an invalid type is reported even when there is no item.
        if (item == null || item.uri == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream has no file to copy; the message names the sound type, for example the
        // ringtone string.
        if (item.trackType.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
            return;
        }
        String fileName = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // From Android 10 the public folders belong to MediaStore: the track is copied into the app's
        // cache first and MediaStore writes it into the folder named by RELATIVE_PATH.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Before Android 10 the copy goes straight into the public folder, for example the
        // Ringtones folder of external storage.
        File file = scoped ? new File(getCacheDir(), fileName)
                : new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
        try {
            copyTrack(item, folder, file);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(e.toString());
            return;
        }

        // The absolute path is only used by the branch for versions before Android 10.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        // The MIME type comes from the extension; an unknown one leaves the column unset.
        String mimeType = getMimeType(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // All three flags are written so that the row is marked for exactly one kind of sound, the
        // one set next.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(flagColumn, true);
        Uri ringtoneUri = null;
        try {
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // IS_PENDING 1 hides the row from other apps until its bytes are written and the
                // flag is set back to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath chooses the MediaStore table for the volume that holds the
                // path.
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            if (ringtoneUri == null) {
                // Throwing here lets the catch remove the copied file and report the error.
                throw new IllegalStateException("MediaStore insert failed: " + fileName);
            }
            if (scoped) {
                OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
                if (out == null) {
                    throw new IOException("Cannot write " + ringtoneUri);
                }
                // copy closes both streams, including the MediaStore output.
                copy(new FileInputStream(file), out);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // values is cleared first so this update changes only IS_PENDING instead of
                // writing every column again.
                getContentResolver().update(ringtoneUri, values, null, null);
            }
            // The default is set only after the row is complete, so a failure before this leaves
            // the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (IOException | RuntimeException e) {
            // A SecurityException without the WRITE_SETTINGS permission, among others. The copy
            // and its MediaStore row go again.
            e.printStackTrace();
            // ringtoneUri is still null when the insert failed, and then there is no row to
            // delete.
            if (ringtoneUri != null) {
                getContentResolver().delete(ringtoneUri, null, null);
            }
            file.delete();
            sendError(e.toString());
            return;
        } finally {
            // The cache copy is removed on success and on failure; before Android 10 the file
            // stays on success because the MediaStore row points at it.
            if (scoped) {
                file.delete();
            }
        }
        // The reply carries the MediaStore URI of the new row.
        sendBroadcast(new Intent(RINGTONE_SET)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(RINGTONE_TYPE, type)
                .putExtra(RINGTONE_URI, ringtoneUri));
    }

    /**
     * Bundled tracks come from assets/<folder>/<uri>, others are downloaded. A failed copy leaves
     * no file behind.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        File parent = file.getParentFile();
        // The parent folder is created before writing, because the public folder may not exist
        // yet.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        if (!item.isAsset()) {
            // Items that aren't assets are fetched over HTTP straight into the file.
            HttpUtils.downloadToFile(HttpUtils.openConnection(item.uri, null, null, 30000, 60000), file, null);
            return;
        }
        // complete stays false if opening or copying throws, so the finally removes the partial
        // file while the exception still propagates.
        boolean complete = false;
        try {
            copy(getAssets().open(item.assetPath(folder)), new FileOutputStream(file));
            complete = true;
        } finally {
            if (!complete) {
                file.delete();
            }
        }
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until read returns -1 at the end of the input.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The nested finally closes out even when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private static String getMimeType(String fileName) {
        // lastIndexOf takes the last dot, so "song.v2.mp3" gives "mp3"; a name with no dot gives
        // null.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lowercasing makes "A.MP3" look up "mp3".
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Receivers must list CATEGORY_DEFAULT in their filters to match this broadcast, as with
     * RINGTONE_SET.
     */
    private void sendError(String message) {
        sendBroadcast(new Intent(ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ERROR_MESSAGE, message));
    }
}
