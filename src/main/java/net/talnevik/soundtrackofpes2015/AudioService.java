/*
 * Music player service that plays one playlist track at a time. Commands arrive as start intents
 * (play, pause, stop, previous, next), while bound clients use the binder to set the playlist and
 * repeat mode and to seek. Each track gets a fresh MediaPlayer that is prepared asynchronously.
 * onPrepared starts it if the state is still Preparing, onCompletion advances the playlist, and
 * audio focus changes pause and resume it. setState is the single place the state changes, and it
 * drives the once-a-second position ticker.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The player: a started and bound service around one MediaPlayer per loaded track. Every state
 * change is broadcast and copied into the playlist, so the list rows can show it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    public static final String ACTION_PLAY = "net.talnevik.soundtrackofpes2015.audio.action.PLAY";
    public static final String ACTION_PAUSE = "net.talnevik.soundtrackofpes2015.audio.action.PAUSE";
    public static final String ACTION_STOP = "net.talnevik.soundtrackofpes2015.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "net.talnevik.soundtrackofpes2015.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "net.talnevik.soundtrackofpes2015.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "net.talnevik.soundtrackofpes2015.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "net.talnevik.soundtrackofpes2015.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "net.talnevik.soundtrackofpes2015.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "net.talnevik.soundtrackofpes2015.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "net.talnevik.soundtrackofpes2015.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "net.talnevik.soundtrackofpes2015.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "net.talnevik.soundtrackofpes2015.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "net.talnevik.soundtrackofpes2015.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.talnevik.soundtrackofpes2015.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "net.talnevik.soundtrackofpes2015.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "net.talnevik.soundtrackofpes2015.broadcast.ERROR";

    private static final long POSITION_INTERVAL_MS = 1000L;

    /**
     * Track index that PLAY uses when its intent carries no EXTRA_TRACK_INDEX.
     */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds; the activity may move the list's index before a PLAY arrives. */
    private AudioItem loadedItem;
    /**
     * True only after onPrepared for the current player; until then seekTo does nothing and
     * getDuration and getCurrentPosition return -1.
     */
    private boolean prepared;
    /**
     * Set when a transient focus loss paused playback, so regaining focus resumes it. Any user
     * command clears it, so an explicit pause or stop is not undone by a focus gain.
     */
    private boolean resumePlayback;
    private PlayerState state = PlayerState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing; setState removes any pending tick before posting, so
     * at most one tick chain runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            resumePlayback = false;
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            resumePlayback = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            resumePlayback = false;
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            resumePlayback = false;
            skip(ACTION_NEXT.equals(action));
        }
        // Not sticky: the system does not recreate the service after killing it unless start
        // requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first so no tick runs against a released player; Stopped is
        // broadcast only if the state was something else.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        abandonFocus();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes in place only when paused on the same track, compared by URI. If paused on index
        // 2, a PLAY for index 2 continues from the paused position, while a PLAY for index 3 loads
        // track 3 from the start.
        if (state == PlayerState.Paused && AudioItem.matches(loadedItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is released first; its late callbacks then fail the mp != player checks
        // and are ignored.
        releasePlayer();
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        loadedItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    // setDataSource(AssetFileDescriptor) exists from API 24. Older systems get the
                    // descriptor with its offset and length, since the asset may sit at an offset
                    // inside a larger file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(fd);
                    } else {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed here on every path.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared later starts playback if the state is still Preparing by
            // then.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any setup failure stops the player and broadcasts an error naming the track.
            fail(item);
            return;
        }
        // State first, then TRACK_CHANGED and the title, so receivers see Preparing along with the
        // new track.
        setState(PlayerState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
    }

    private void resume() {
        // Without focus the state stays Paused.
        if (!requestFocus()) {
            return;
        }
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Paused while still preparing: back to Preparing, so onPrepared starts playback when
            // ready.
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        abandonFocus();
        setState(PlayerState.Stopped);
        // Sent after the state, so listeners see the position reset to 0 after Stopped.
        broadcastPosition(0);
    }

    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // The playlist moves its index first. A playing or preparing player follows it, while a
        // paused or stopped one is stopped, leaving the new index current with nothing loaded.
        final boolean moved = forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
        if (moved) {
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    private void fail(AudioItem item) {
        // The item is passed in because stop() below clears loadedItem; resumePlayback is dropped
        // so a later focus gain restarts nothing.
        final String message = "Unable to play " + titleOf(item);
        resumePlayback = false;
        stop();
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so prepared and loadedItem never describe a released
        // player.
        prepared = false;
        loadedItem = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This player always reports type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        // Null once Stopped, so the Stopped broadcast carries no current item.
        final AudioItem item = getCurrentItem();
        if (item != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, item);
        }
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private String titleOf(AudioItem item) {
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URI.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private boolean requestFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // No AudioManager counts as granted, so playback is not blocked.
        return audioManager == null || audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // If paused during preparation, prepared is still set but playback waits for a resume,
        // which then starts at once.
        if (state == PlayerState.Preparing) {
            if (requestFocus()) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Paused);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC advance; when the playlist has no next track, the player stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(loadedItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * A transient loss pauses and remembers to resume, and a gain resumes only if that was
     * remembered and the player is still paused. A permanent loss pauses and forgets. Ducking
     * losses fall to default and are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumePlayback) {
                    resumePlayback = false;
                    if (state == PlayerState.Paused) {
                        resume();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (state == PlayerState.Playing) {
                    pause();
                    resumePlayback = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                resumePlayback = false;
                pause();
                break;
            default:
                break;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same list (same id and owner) keeps the loaded track playing and current, where it holds
     * that track; another list first stops it, so the player never plays a track its list does not
     * hold.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && !playlist.isSameAs(newPlaylist) && hasCurrentTrack()) {
            stop();
        } else if (newPlaylist != null && hasCurrentTrack()
                && !AudioItem.matches(loadedItem, newPlaylist.getCurrentItem())) {
            // For example, if the loaded track sits at index 4 of the new list and that list's
            // current index is 0, the index moves to 4. The first match by URI wins; with no
            // match, the index is left as it was.
            for (int index = 0; index < newPlaylist.size(); index++) {
                if (AudioItem.matches(loadedItem, newPlaylist.getItem(index))) {
                    newPlaylist.setCurrentIndex(index);
                    break;
                }
            }
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The list takes the player's state and applies its shuffle mode after any index
            // change above.
            playlist.playerState = state;
            playlist.applyShuffleMode();
        }
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        // Null while Stopped, even when the playlist still has a current index.
        return (hasCurrentTrack() && playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return titleOf(getCurrentItem());
    }

    /**
     * Ignored until the player is prepared; the new position is broadcast at once rather than at
     * the next tick.
     */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public boolean hasCurrentTrack() {
        return state != PlayerState.Stopped;
    }

    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True for any non-bundled track, REMOTE as well as STREAM.
     */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /**
     * These return the action strings that clients put on start intents to control the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
