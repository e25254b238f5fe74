/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, and reports each
 * outcome both as a status string in private shared preferences and as a broadcast. LOAD reads a
 * playlist file, rejects it when it is older than a maximum age, and publishes it as the static
 * current playlist. EXPAND builds a larger playlist from four string-array resources using the
 * current playlist's metadata, publishes it, and can then save it. SAVE writes the current
 * playlist to a private file. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the volatile fields that the running job checks.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227079_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String LOAD = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.LOAD";
    public static final String EXPAND = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.EXPAND";
    public static final String SAVE = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.SAVE";
    public static final String CANCEL = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; the ERROR one carries the status name so
     * receivers can tell which job failed and why.
     */
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read by LOAD; when absent it defaults to one day, and a value of zero or less turns the age
     * check in loadPlaylist off.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_MAX_AGE_MILLISECS = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that EXPAND reads; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_RAW_DATA_FILES_ARRAY_ID = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_RAW_DATA_TITLES_ARRAY_ID = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_RAW_DATA_DESCRIPTIONS_ARRAY_ID = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_RAW_DATA_TRACK_TYPES_ARRAY_ID = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_PLAYLIST = "net.talnevik.soundtrackofpes2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS", so other
     * components can read it through readStatus.
     */
    private static final String PREFERENCES_NAME = "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager";

    /**
     * Static, so the playlist outlives this service instance within the process; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to updateStatus; volatile because onDestroy reads
     * it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file currently being read or written; kept in a field so CANCEL and onDestroy can set
     * its state to CANCELLED while the worker is inside read or write.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by CANCEL and never cleared here, so any later LOAD or EXPAND handled by the same
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio227079_PlaylistManager() {
        super("Audio227079_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist or null, having set the status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; after a cancelled read it returns null and leaves the status at LOADING for
     * the caller to resolve.
     */
    private Playlist loadPlaylist(String playlistFilePathName, long maxAge) {
        Playlist p = null;

        // Stored in the field before reading starts, so a CANCEL arriving during read can reach
        // it.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();

                playlistFile.read(this, playlistFilePathName);
                // A read that ended in ERROR reports ERROR_LOADING. A cancelled one returns null
                // without changing the status; the caller checks for cancellation next.
                if (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR))
                    return null;

                // Me aseguro de que se trata de un fichero recuperable
                long timestamp = playlistFile.timestamp;
                // Example: with the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago is STALE; a timestamp in the future gives a negative age and is also treated
                // as STALE.
                long age = currentTime - timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = new Playlist(playlistFile, this);
                updateStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum named by
     * the stored string, which updateStatus always writes with name().
     */
    static PlaylistStatus readStatus  (ContextWrapper context) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains

                ("STATUS")) {
            retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", (PlaylistStatus
                    .UNKNOWN).name()));
        }
        return retStatus;
    }

    /**
     * Reads the status field rather than taking it as a parameter, so callers set the status with
     * updateStatus before calling this.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (playlistFileName != null)
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME, playlistFileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast; a successful write returns before reaching that code.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ( playlist != null
                && ( playlistFileName != null && !"".equals(playlistFileName) ) ) {

            updateStatus(PlaylistStatus.SAVING); // Intento de guardar listado de reprodución

            // Replaces any file left from a load, so CANCEL and onDestroy now act on this write.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

                    DataOutputStream ds = null;

                    try {
                        // openFileOutput with MODE_PRIVATE creates or overwrites the named file in
                        // the app's private files directory.
                        ds = new DataOutputStream
                                (
                                        new BufferedOutputStream
                                                (
                                                        openFileOutput(playlistFileName, Context.MODE_PRIVATE)
                                                )
                                );

                        playlistFile.write(ds);
                        playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;

                    } catch (IOException e) {
                        // Marks the file as failed, then rethrows so the outer catch turns it into
                        // ERROR_SAVING.
                        playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                        throw e;
                    } finally {
                        // The flush runs before the close, and the close sits in an inner finally
                        // so the stream is closed even if flushing throws; a flush failure still
                        // reaches the outer catch.
                        if (ds != null)
                            try {
                                ds.flush();
                            } catch (IOException e) {
                                throw e;
                            } finally {
                                ds.close();
                            }
                    }

                    // Indicar que o listado foi guardado
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME, playlistFileName);
                    sendBroadcast(broadcast);
                }
                // Reached only when writing, flushing and closing all succeeded; returning here
                // skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Indicar que se produciu un erro
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Updates the status of the playlist manager service and stores it in the shared
     * preferences.
     *
     * @param s the new status
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, as it does in isLoading; an EXPAND can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress read or write as cancelled, except while the status is SAVING, in
        // which case the file's state is left alone.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.FileState.READING || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
            // Cancels the builder only while it is READY or BUILDING; a finished or already
            // cancelled builder is not touched.
            if (expander.mode == Playlist.PlaylistBuilder.BuilderMode.READY || expander.mode == Playlist.PlaylistBuilder.BuilderMode.BUILDING)
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents queue behind each other, so each action below runs to
        // completion before the next begins.
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;

            if (LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);// 1 dia

                // A missing or empty file name fails at once with ERROR_LOADING, and loadPlaylist
                // is never called.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    Playlist p = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled read is reported
                    // as CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME, playlistFileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status name sent here is whatever loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME, playlistFileName);
                        sendBroadcast(broadcast);
                    }
                }
            } else if(EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                String playlistFileName = null;
                boolean savePlaylist = false;

                Playlist p = null;

                // Takes a local copy of the static field, so the whole expansion works from one
                // playlist even if the field is replaced meanwhile.
                Playlist currentSmallPlaylist = currentPlaylist;
                String playlistId = null;

                if (currentSmallPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentSmallPlaylist.id;
                    int dataFilesId = intent
                            .getIntExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_FILES_ARRAY_ID, 0);
                    int dataTitlesId = intent
                            .getIntExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_TITLES_ARRAY_ID, 0);
                    int dataDescriptionsId = intent
                            .getIntExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_DESCRIPTIONS_ARRAY_ID, 0);
                    int dataTrackTypesId = intent
                            .getIntExtra(EXTRA_PLAYLIST_MANAGER_RAW_DATA_TRACK_TYPES_ARRAY_ID, 0);
                    playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME);
                    // A null file name passes this check; if saving is requested, savePlaylist
                    // then rejects the name and reports ERROR_SAVING.
                    if (!"".equals(playlistFileName))
                        savePlaylist = intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_PLAYLIST, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentSmallPlaylist.id);
                    } else if (currentSmallPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the small playlist's id and title; its name,
                            // description, category and type are copied just below.
                            expander = new Playlist.PlaylistBuilder
                                    (currentSmallPlaylist.id, currentSmallPlaylist.title);

                            if (expander != null) {
                                // The four arrays are looked up by the resource ids from the
                                // intent and passed together to addTracks.
                                String data[] = resources.getStringArray(dataFilesId);
                                String titles[] = resources.getStringArray(dataTitlesId);
                                String descriptions[] = resources.getStringArray(dataDescriptionsId);
                                String types[] = resources.getStringArray(dataTrackTypesId);

                                expander.name = currentSmallPlaylist.name;
                                expander.description = currentSmallPlaylist.description;
                                expander.category = currentSmallPlaylist.category;
                                expander.type = currentSmallPlaylist.type;
                                p = expander.addTracks(data, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // The builder's cancellation is checked first, so a build cut short by CANCEL
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, p.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after EXPANDED has been broadcast, so the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(p, playlistFileName);
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                // SAVING is set here even for invalid input; savePlaylist then either sets it
                // again and writes, or reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, playlistFileName);
            }
            else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach the job that is
     * already running instead of waiting behind it; super still queues the intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; // Steering to cancel required actions
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop; if stopping destroys it, onDestroy also marks any
                // read, write or build still in progress as cancelled.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
