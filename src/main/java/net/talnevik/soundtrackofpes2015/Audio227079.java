package net.talnevik.soundtrackofpes2015;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-tap and
 * row-context-menu listener, so every user action on the list ends up in a method of this class.
 */
public class Audio227079 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {

  private static boolean firstRun = true;

  /**
   * Lowercasing "Audio" and appending the suffix gives "audio_event".
   */
  private static final String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Static, so one checker is shared by every instance; isParentReachable queries it with this
   * activity and the "material" key.
   */
  private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Position of this class in the activity_000_classes array, found in onCreate; it stays -1 when
   * no entry matches, and it is passed to ActivityTitles for the share-text fallback.
   */
  int activityIndex = -1;
  /**
   * Created when the activity object is constructed, so posted runnables run on that thread's
   * looper; the track-info code posts dialog changes through it.
   */
  private final Handler handler = new Handler();
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private TextView titleView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private MetadataSyncTask metadataTask;

  /**
   * The text is built in three ways. With no title it is the URI alone. With a title it is the
   * title plus an optional parenthesised list of artist, album and year that skips empty parts,
   * and then the URI if the item is shareable. With a null item it is empty. Whatever the case,
   * the text is then formatted into listening_to, so even the empty case returns the resource's
   * surrounding text.
   */
  private String describeNowPlaying(final AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      // A missing or empty title falls back to the URI, and in that case the parenthesised details
      // and the shareable-URL suffix are not added.
      if (title == null || title.length() <= 0) {
        final String fileName = audioItem.uri;
        if (fileName != null && fileName.length() > 0) {
          text = audioItem.uri;
        }
      } else {
        text = title;
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;
        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with
        // only an album "B" it gives "Song (B)".
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // Only URLs the item reports as shareable are appended, separated by one space from the
        // text built so far.
        if (audioItem.isUrlShareable()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Background colour for the music controls bar, stored by onToolbarSwatchReady when a swatch
   * other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * defaultTint colours the play, pause, prev and next buttons and the time and title texts;
   * activeTint is a secondary shade for the shuffle and repeat indicators. Both are recomputed in
   * applyThemeTint.
   */
  private int defaultTint = 0xDFFFFFFF;
  private int activeTint = 0xDFFFFFFF;
  /**
   * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
   * keeps onStart and playTrackAt from issuing a second bindService while the first connection is
   * still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the menu entries added in onCreateItemContextMenu and the matching cases
   * in onContextItemSelected, so an action is offered and handled only while its flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShare = true;
  /**
   * The visibility the next blink tick will apply to the current-time text; each tick applies it
   * and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Both fields are -1 when no request is in flight. They carry the sound type code (1 ringtone, 2
   * notification, 3 alarm) and the row index across the rationale dialog, the system settings
   * screen and the permission callback.
   */
  private int pendingRequestCode = -1;
  private int pendingIndex = -1;

  /**
   * If storage writing is already granted, the sound is set at once; otherwise the request is
   * parked in the pending fields and the result arrives in onRequestPermissionsResult, which reads
   * pendingIndex for the row.
   */
  private void requestWritePermission(final int requestCode, final int index)
  {
    pendingRequestCode = requestCode;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Android answers true here after the user has denied the permission before, so an
      // explanation dialog is shown first and the real request is made only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE: {
                // The listener reads pendingRequestCode when it is clicked, which at that point
                // holds the code stored on entry.
                ActivityCompat.requestPermissions(
                    Audio227079.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              }
              // Cancel, or any button other than OK, abandons the request so no stale code or row
              // is acted on later.
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingIndex = -1;
          }
        };
        showPermissionRationale(getString(R.string.file_save_permission_request),
            onClickListener, onCancelListener);
      } else {
        // First-time request: no explanation is needed, so the system prompt is shown directly
        // with the sound type code as the request code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Already granted. Codes 1, 2 and 3 map to the ringtone, notification and alarm types of
      // RingtoneManager; any other code does nothing but still clears the pending state.
      switch (requestCode) {
        case 1: {
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved playlist file. The reply comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second of these
   * triggers an expansion. Callers pass 0 or 86,400,000 ms (24 hours) as the maximum age.
   */
  private void loadPlaylist(final long maxAge)
  {
    final Intent intent = new Intent("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.LOAD", null,
        this, Audio227079_PlaylistManager.class);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILENAME", "Audio227079_playlist.json");
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The same click listener is used for both buttons and tells them apart by the button id.
   * Dismissing the dialog with back or an outside tap goes to the cancel listener instead.
   */
  private void showPermissionRationale(final String permissionRationale,
                                       final DialogInterface.OnClickListener onClickListener,
                                       final DialogInterface.OnCancelListener onCancelListener)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(permissionRationale).setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener);
    final Dialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Receives the AudioService instance through the binder's serviceRef. Once it has it, the seek
   * bar and blink state are refreshed, the activity's playlist and the service's playlist are
   * reconciled, and the shuffle and repeat icons are redrawn from preferences.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      AudioService audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio227079.this.service = audioService;
      serviceBound = true;
      updateSeekBar();
      if (Audio227079.this.service.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if ((playlist != null) &&
          (Audio227079.this.service != null)) {
        Playlist currentServicePlaylist = Audio227079.this.service.getPlaylist();
        // A service with no playlist or an empty one is given this activity's list, positioned at
        // the start, with resume switched off.
        if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
          Audio227079.this.service.setPlaylist(playlist);
          Audio227079.this.service.startIndex = 0;
          Audio227079.this.service.setResumePlayback(false);
        } else {
          // When the service already plays the same list, the activity adopts the service's
          // instance and shows it in the adapter, so the current index and state live in one
          // object. A different list, for example one belonging to another screen, is left
          // untouched.
          if (playlist.isSameAs(currentServicePlaylist)) {
            playlist = currentServicePlaylist;
            Audio227079.this.service.startIndex = 0;
            Audio227079.this.service.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentServicePlaylist);
            }
          }
        }
        // A pending autoplay starts the first row once the service exists; onCreate resets this
        // flag to false.
        if (awaitingRefresh) {
          playTrackAt(0);
          awaitingRefresh = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the service field keeps its last reference and the other methods
      // keep checking it for null.
      serviceBound = false;
    }
  };

  /**
   * Binds the cache service and points it at this activity's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      AudioCacheService audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio227079.this.cacheService = audioCacheService;
      cacheBound = true;
      final AudioCacheService connectedService = Audio227079.this.cacheService;
      final String cacheFileName = "Audio227079_cache.dat";
      if (cacheFileName.length() > 0) {
        // If the service holds another activity's cache file, that file is saved and this
        // activity's file is recorded as the pending load. If it already holds this file, any
        // pending name is cleared. If nothing is loaded yet, this file is loaded directly.
        if (connectedService.loadedFileName != null && connectedService.loadedFileName.length() != 0) {
          if (!cacheFileName.equals(connectedService.loadedFileName)) {
            connectedService.pendingLoadFileName = cacheFileName;
            connectedService.saveCache(connectedService.loadedFileName);
          } else {
            connectedService.pendingLoadFileName = "";
          }
        } else {
          connectedService.loadCache(cacheFileName);
        }
      }
      // The sync task needs cacheService, which has just been set, so the marks are checked here
      // on every connect.
      startMetadataSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Nulling cacheService makes startMetadataSync and the context actions take their no-service
      // paths, where they send intents instead of calling the service.
      cacheBound = false;
      cacheService = null;
    }
  };
  /**
   * Tracks whether cacheConnection is bound; onStart binds only when it is false, and onStop
   * unbinds only when it is true.
   */
  private boolean cacheBound;

  /**
   * Syncs the cache marks with the list while the cache service is bound. One task runs at a time,
   * so a running one is cancelled first.
   */
  private void startMetadataSync() {
    if (cacheService != null) {
      if (metadataTask != null) {
        metadataTask.cancel(true);
      }
      metadataTask = new MetadataSyncTask();
      // The task reads playlist, service and cacheService through host on its worker thread, so
      // host has to be set before execute.
      metadataTask.host = this;
      metadataTask.execute();
    }
  }

  /**
   * Each tick applies blinkVisible to the current-time text and then inverts it, so from the
   * initial false state the first tick hides the text and the next one shows it.
   */
  private BlinkHandler blinker = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      // Removing the pending tick and forcing the text visible keeps a paused blink from leaving
      // the time hidden after playback resumes or stops.
      blinker.handler.removeCallbacks(blinker.tick);
      blinker.running = false;
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      // The running flag keeps a second start from posting a second tick chain.
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.tick, blinker.interval);
        blinker.running = true;
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions sent after setAsSound starts
   * SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.talnevik.soundtrackofpes2015.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * When the playlist manager service finishes loading
   * or expanding the playlist, the playlist object waiting in the playlist
   * manager service module is retrieved by calling getCurrentPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided against the old playlist, before the field is replaced. It is
        // true when the service has no playlist or is playing the same list, and in that case the
        // service is switched to the loaded instance below.
        boolean updateService = false;
        if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
          updateService = true;
        }
        // The current preferences override whatever modes the loaded file carried, so the user's
        // latest shuffle and repeat choices win.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist listPlaylist = Audio227079_PlaylistManager.getCurrentPlaylist();
        if (listPlaylist != null) {
          playlist = listPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the LOADED branch saves the list back; the EXPANDED branch relies on
          // SAVE_AFTER_EXPANDING, which expandPlaylist set on its request.
          savePlaylist();
          if (updateService) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
          }
          startMetadataSync();
          updateSeekBar();
          // If our list is paused in the service, the time display starts blinking again after the
          // reload.
          if (service != null) {
            if (isPlayingOurPlaylist()) {
              if (service.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so it is built anew from the resource arrays.
        expandPlaylist();
      } else if ("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = false;
        if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
          updateService = true;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist listPlaylist = Audio227079_PlaylistManager.getCurrentPlaylist();
        if (listPlaylist != null) {
          playlist = listPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (updateService) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
          }
          startMetadataSync();
        }
        // The refresh spinner is stopped even when the manager handed back no playlist.
        stopRefreshIcon();
      } else if (!"net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshIcon();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Hands the freshly loaded playlist to the player service, keeping the
   * service's current track selected in it when possible.
   */
  private void syncServicePlaylist(final Playlist loadedPlaylist) {
    // Nothing happens without a service or a loaded list. If the service has no playlist, it
    // simply receives the loaded one.
    if (service != null && loadedPlaylist != null) {
      final Playlist servicePlaylist = service.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        final Playlist current = playlist;
        final boolean playlistsEqual;
        // Both receiver branches assign the loaded list to the playlist field before calling here,
        // so this comparison sets the service's list against that list, field by field, including
        // items and shuffle order.
        if (current == servicePlaylist) {
          playlistsEqual = true;
        } else if (current instanceof Playlist) {
          playlistsEqual = ObjectUtils.areEqual(servicePlaylist.source, current.source)
              && ObjectUtils.areEqual(servicePlaylist.id, current.id)
              && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
              && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
              && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
              && ObjectUtils.areEqual(servicePlaylist.title, current.title)
              && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
              && ObjectUtils.areEqual(servicePlaylist.version, current.version)
              && ObjectUtils.areEqual(servicePlaylist.items, current.items)
              && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
        } else {
          playlistsEqual = false;
        }
        if (!playlistsEqual) {
          // A service busy with a different list keeps its own list and index; the method returns
          // without handing anything over.
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          int listIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is reused only when it is set and its item still matches the
          // service's current track; otherwise the track is searched for in the loaded list.
          if (listIndex == -1 || !AudioItem.matches(servicePlaylist.getItem(listIndex), service.getCurrentItem())) {
            final AudioItem serviceAudioItem = service.getCurrentItem();
            listIndex = -1;
            if (serviceAudioItem != null) {
              // Try to find the same item by exact match.
              if (loadedPlaylist.items != null) {
                for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                  if (serviceAudioItem.equals(loadedPlaylist.items.get(i))) {
                    listIndex = i;
                    break;
                  }
                }
              }
              if (listIndex == -1) {
                // Try to find the same item by case-insensitive URI match.
                final String serviceFileName = serviceAudioItem.uri;
                if (loadedPlaylist.items != null && serviceFileName != null) {
                  for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                    if (serviceFileName.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                      listIndex = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // A failed search leaves -1, which isValidIndex rejects, so the loaded list keeps its
          // own current index.
          if (loadedPlaylist.isValidIndex(listIndex)) {
            loadedPlaylist.setCurrentIndex(listIndex);
          }
        }
        // Copying the player state lets the rows show the service's playing or paused state on the
        // new instance.
        loadedPlaylist.playerState = service.getState();
      }
      service.setPlaylist(loadedPlaylist);
      service.startIndex = 0;
    }
  }

  /**
   * Clearing trackInfoTask and pendingTrack first means a later onSaveInstanceState no longer
   * stores a finished request. The dialog work is posted through handler so that removing progress
   * dialog 3 and showing info dialog 2 happen on handler's thread.
   */
  private void showTrackInfoDialog(final AudioItem overrideTrack,
                                   final StreamMetadata overrideMetadata) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio227079.this.removeDialog(3);
          // Null or empty metadata, as used for non-stream tracks and for stream URLs in
          // lastBadHtml, shows the item title only and leaves the stream block empty, which hides
          // that row in onPrepareDialog.
          if (overrideMetadata == null || overrideMetadata == StreamMetadata.empty()) {
            Audio227079.this.infoTitle = overrideTrack.title;
            Audio227079.this.infoShoutcast = "";
          } else {
            final String newline = System.getProperty("line.separator");
            // A non-empty song title from the stream is placed under the item title, separated by
            // a blank line.
            if (overrideMetadata.getSongTitle().length() > 0) {
              Audio227079.this.infoTitle = overrideTrack.title + newline + newline + overrideMetadata.getSongTitle();
            } else {
              Audio227079.this.infoTitle = overrideTrack.title;
            }

            // A streamStatus of 0 selects the offline text; any other value selects online.
            // Listener counts and bitrate follow, one per line.
            Audio227079.this.infoShoutcast = (overrideMetadata.streamStatus == 0 ?
                    getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online))
                    + newline +
                    getString(R.string.metadata_current_listeners, overrideMetadata.currentListeners, overrideMetadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, overrideMetadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, overrideMetadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, overrideMetadata.bitrate);
          }
          // Artist, album and year are cleared so that their rows are hidden; the description
          // comes from the playlist item.
          Audio227079.this.infoArtist = "";
          Audio227079.this.infoAlbum = "";
          Audio227079.this.infoYear = "";
          Audio227079.this.infoDescription = overrideTrack.description;
          Audio227079.this.infoScrollY = 0;
          showingTrackInfo = true;
          Audio227079.this.showDialog(2);
          isNewHtml(overrideTrack.uri);
        }
      });
    }
  }

  /**
   * True for any non-null URI unless it equals lastBadHtml; with lastBadHtml null, every non-null
   * URI counts as new.
   */
  private boolean isNewHtml(final String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Applies the mode to the activity's list and then to the service's list, shuffling where
   * needed. It then redraws the icon, stores the mode under PLAYLIST_MODE in the file
   * getShuffleMode reads, and shows the tip if there is one.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                              final String tipMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist = (service != null) ?
        service.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffleCopied = false;
        // The activity's shuffle order is copied only when its length equals the service's item
        // count, or the service list is empty. Example: an order of 10 against 10 service items is
        // copied, while 10 against 12 makes the service shuffle independently.
        if (playlist != null &&
            playlist.shuffleOrder != null &&
            (servicePlaylist.items == null ||
            servicePlaylist.items.size() == 0 ||
            playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
          servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          shuffleCopied = true;
        }
        if (!shuffleCopied) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    final SharedPreferences prefs = getSharedPreferences(
        "net.talnevik.soundtrackofpes2015.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after this one already sees
        // the new value.
        editor.commit();
      }
    }
    if (tipMessage != null && tipMessage.length() > 0) {
      showToast(tipMessage);
    }
  }

  private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      // SHUFFLE keeps the current drawable and uses the stronger default tint. SEQUENTIAL, and any
      // other value, resets the drawable and uses the dimmer active tint.
      switch (shuffleMode) {
        case SHUFFLE: {
          shuffleImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleImage.setImageDrawable(modeDrawable);
          shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleImage.setImageDrawable(modeDrawable);
          shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      // OFF shows the plain repeat icon in the dimmer tint. ONE_TRACK and ALL_TRACKS use the
      // repeat-one and plain icons respectively, both ending with the default tint.
      switch (repeatMode) {
        case OFF: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatImage.setImageDrawable(modeDrawable);
          repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_repeat_one_black_24dp);
          repeatImage.setImageDrawable(modeDrawable);
          repeatImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatImage.setImageDrawable(modeDrawable);
          int colorPrimary = ThemeUtil.getColor(this, R.attr.colorPrimary);
          repeatImage.setColorFilter(colorPrimary);
          repeatImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          Drawable modeDrawable = getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatImage.setImageDrawable(modeDrawable);
          repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The mode goes to the service first, then to the activity's list, the icon and the REPEAT_MODE
   * preference, so a running service switches behaviour before the UI changes.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                             final String tipMessage) {
    if (service != null) {
      service.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    final SharedPreferences prefs = getSharedPreferences(
        "net.talnevik.soundtrackofpes2015.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (tipMessage != null && tipMessage.length() > 0) {
      showToast(tipMessage);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getSharedPreferences(
        "net.talnevik.soundtrackofpes2015.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      // The preference lookup defaults to SEQUENTIAL, so the fallback chain below runs only if no
      // preferences object is returned. A stored name that is not a ShuffleMode constant makes
      // valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (service != null) {
        shuffleMode = service.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getSharedPreferences(
        "net.talnevik.soundtrackofpes2015.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      // Same pattern as getShuffleMode: nothing stored yields OFF, and the fallback chain is
      // reached only without a preferences object.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (service != null) {
        repeatMode = service.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Save the current playlist position / scroll state.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null) {
      // This returns NO_POSITION when no row is fully on screen, for example with an empty list,
      // and that case is stored as 0 so refreshAdapter always scrolls to a real position.
      int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPosition == RecyclerView.NO_POSITION) {
        scrollPosition = 0;
      }
      // getPreferences uses a file private to this activity, separate from the named file that
      // holds the shuffle and repeat modes; refreshAdapter reads listIndex back from it.
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
          spe.putInt("listIndex", scrollPosition);
          if (playlist != null) {
            spe.putString("playerState", playlist.playerState.name());
            spe.putInt("currentTrack", playlist.getCurrentIndex());
          }
          spe.commit();
        }
      }
    }
  }

  /**
   * The info dialog state below is written to the saved-instance bundle and read back in onCreate
   * under matching keys, so dialog 2 survives recreation with its text and scroll position.
   */
  boolean showingTrackInfo;
  int infoScrollY;
  private View infoView;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Set while a track-info fetch is being prepared or running, and cleared when its result is
   * shown or it is cancelled. onSaveInstanceState stores it, and onCreate restores it from the
   * bundle.
   */
  AudioItem pendingTrack;
  TrackInfoTask trackInfoTask;
  /**
   * volatile makes a write from any thread visible to isNewHtml, and onSaveInstanceState carries
   * the value across recreation.
   */
  volatile String lastBadHtml;

  /**
   * False when either the service or the activity's list is missing; otherwise it is the result of
   * Playlist.isSameAs against the service's list.
   */
  private boolean isPlayingOurPlaylist()
  {
    boolean playingOur = false;
    if (service != null) {
      if (playlist != null) {
        final Playlist servicePlaylist = service.getPlaylist();
        playingOur = playlist.isSameAs(servicePlaylist);
      }
    }
    return playingOur;
  }

  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created and reused, so quick repeated taps update the text of a single toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;
  /**
   * playlistExpandable selects whether the list comes from the playlist manager. awaitingRefresh
   * asks for autoplay of the first row once a list and service exist. progressPending holds a
   * spinner request made before the options menu existed. refreshNeeded decides whether the
   * refresh menu item is kept.
   */
  private boolean playlistExpandable;
  private boolean awaitingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean progressPending;
  private boolean refreshNeeded;
  /**
   * Before Android M there is no write-settings permission, so the result is true there.
   */
  private boolean canWriteSettings()
  {
    boolean permitted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        permitted = false;
      }
    }
    return permitted;
  }

  /**
   * Used to leave the ringtone entry out of the context menu and to refuse ringtone setting on
   * devices without a phone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    /* Without a TelephonyManager the device is assumed to have telephony;
     * otherwise a phone type of NONE means no telephony. */
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * A download asked for with play (context group 11) plays its row once it is in the cache, and
   * a loaded cache index is synced with the list.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");
        if (intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", false)
            && playlist != null && fromUri != null) {
          // The first row whose URI equals the downloaded URI is played; rows after it are not
          // checked.
          for (int index = 0, n = playlist.size(); index < n; index++) {
            if (fromUri.equals(playlist.getItemUri(index))) {
              playTrackAt(index);
              break;
            }
          }
        }
      } else if ("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.LOADED".equals(action)) {
        // A newly loaded cache index may change the marks, so the sync task runs again.
        startMetadataSync();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped while the service is playing some other list, so this screen's
      // controls only follow its own playback.
      if (isPlayingOurPlaylist()) {
        if ("net.talnevik.soundtrackofpes2015.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.STATE");
          intent.getIntExtra("net.talnevik.soundtrackofpes2015.extra.PLAYER_TYPE", 0);
          final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          switch (state) {
            // The seek bar is looked up again here because onStop clears the field. A stop resets
            // position and time, shows the play button and ends blinking, and blanks the title
            // unless it already shows the no-track text.
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
            }
            // The now-playing text is taken from the service while the next track loads, and the
            // position is reset to zero.
            case Preparing: {
              if (service != null) {
                setTitleText(service.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            }
            // A paused player shows the play button and blinks the time.
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            default: {
              break;
            }
          }
          // Rows show the player state, so each state change repaints the whole list.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("net.talnevik.soundtrackofpes2015.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("net.talnevik.soundtrackofpes2015.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
        } else if ("net.talnevik.soundtrackofpes2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.NOW_PLAYING_TEXT");
          if (nowPlayingText != null && nowPlayingText.length() != 0) {
            if (service != null && service.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          } else {
            nowPlayingText = getString(R.string.no_track);
          }
          setTitleText(nowPlayingText);
        } else if (!"net.talnevik.soundtrackofpes2015.broadcast.TRACK_CHANGED".equals(action)
            && "net.talnevik.soundtrackofpes2015.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE");
          if (message != null) {
            setTitleText(message);
          }
        }
      }
    }
  }

  /**
   * Set from the binder on connect and nulled in onDestroy; each use below checks it for null.
   */
  private AudioService service;
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * The view is looked up lazily because the field may still be unset or may have been cleared; if
   * the layout has no such view, the text is dropped.
   */
  private void setCurrentTimeText(final String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTotalTimeText(final String timeText) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }

  /**
   * A true argument shows the pause button, but only when the service is playing this activity's
   * list. Example: with another screen's list playing, true still shows the play button.
   */
  private void updatePlayPauseButtons(boolean showPlayButton)
  {
    boolean showPause = (showPlayButton && isPlayingOurPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTitleText(final String titleText) {
    // statusText keeps the last title even without a view, so the receiver's comparisons and the
    // saved state see it.
    statusText = titleText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  private void startRefreshIcon() {
    // Before the options menu exists there is no item to expand, so progressPending asks
    // onCreateOptionsMenu to start the spinner later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopRefreshIcon() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap its playlist, so row callbacks keep coming here.
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        // Scrolls back to the row saved by savePlaylistPosition, or to the top if none was saved.
        int savedPosition = sp.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedPosition);
        }
      }
      if (awaitingRefresh) {
        if (playlist != null && service != null) {
          boolean playServicePlaylist = playlist.isSameAs(service.getPlaylist());
          // Autoplay starts row 0 when the service is stopped, or paused on another list; a list
          // paused in the service is left paused. The flag is cleared only once both a list and a
          // service exist.
          if (service.isStopped() || (service.isPaused() && !playServicePlaylist)) {
            playTrackAt(0);
          }
          awaitingRefresh = false;
        }
      }
    }
  }

  /**
   * Seeds the manager's current-playlist slot with an empty list that has this activity's id,
   * modes and owner. It then passes the resource array ids for files, titles, descriptions and
   * types, and asks for a save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR,
   * and the spinner runs until then.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227079_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio227079/playlist_704652_652434_227079";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Audio227079_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227079_track_files);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227079_track_titles);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227079_track_descriptions);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227079_track_types);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILENAME", "Audio227079_playlist.json");
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshIcon();
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem)
  {
    // Menu entries carry the row index as item id and the action as group id, so one handler
    // serves every row.
    final int index = menuItem.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      // Setting a sound needs write-settings access first and then storage access. Example: group
      // 2 without write-settings opens the settings screen, onActivityResult with code 50
      // continues to requestWritePermission(2, row), and a grant ends in setAsSound(row,
      // TYPE_NOTIFICATION).
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestWritePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestWritePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestWritePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      }
      // Storing the track and showing dialog 3 starts the fetch, because onPrepareDialog launches
      // the info task for pendingTrack.
      case 6: {
        if (playlist != null) {
          final AudioItem overrideTrack = playlist.getItem(index);
          if (overrideTrack != null) {
            overrideTrack.trackType.isLiveStream();
            pendingTrack = overrideTrack;
            showDialog(3);
          }
        }
        break;
      }
      // Shares a description of the chosen row; if that text is empty, it falls back to the
      // activity title in the same listening_to format.
      case 4: {
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String shareText = describeNowPlaying(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause, stop (17) and rewind (18) act on the service only when the row is the current item
      // of the list the service is playing, so a long-press on another row cannot affect the track
      // that is playing.
      case 16: {
        if (service != null) {
          if (playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            boolean playServicePlaylist = playlist.isSameAs(servicePlaylist);
            boolean selectServicePlaylist = (playServicePlaylist && playlist.isCurrent(index));
            if (selectServicePlaylist) {
              service.startIndex = 0;
              service.setResumePlayback(false);
              Intent serviceIntent = new Intent(
                service.getPauseAction(), null,  this,  service.getClass()
              );
              startService(serviceIntent);
            }
          }
        }
        break;
      }
      case 17: {
        if (service != null) {
          if (playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            boolean playServicePlaylist = playlist.isSameAs(servicePlaylist);
            boolean selectServicePlaylist = (playServicePlaylist && playlist.isCurrent(index));
            if (selectServicePlaylist) {
              service.startIndex = 0;
              service.setResumePlayback(false);
              Intent serviceIntent = new Intent(
                service.getStopAction(), null,  this,  service.getClass()
              );
              startService(serviceIntent);
            }
          }
        }
        break;
      }
      case 18: {
        if (service != null) {
          if (playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            boolean playServicePlaylist = playlist.isSameAs(servicePlaylist);
            boolean selectServicePlaylist = (playServicePlaylist && playlist.isCurrent(index));
            boolean repaintNeeded = false;
            if (selectServicePlaylist) {
              service.startIndex = 0;
              service.setResumePlayback(false);
              service.seekTo(0);
              repaintNeeded = true;
            }
            // The saved cache progress of the row is reset even when the row is not playing, and
            // the list is repainted whenever anything changed.
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(index), 0);
              repaintNeeded = true;
            }
            if (repaintNeeded) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      }
      // Download and play. With the cache service bound, download is called directly with autoplay
      // on; without it, an intent with AUTOPLAY true starts the service, and its DOWNLOADED
      // broadcast later plays the row in AudioCacheServiceReceiver. Live streams are skipped.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioItem.isDownloadable()) {
              if (!audioItem.trackType.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true);
                } else {
                  Intent intent = new Intent(
                      "net.talnevik.soundtrackofpes2015.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class
                  );
                  intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
        }
        break;
      }
      // Same as the download-and-play case but with autoplay off, so the track is only cached.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioItem.isDownloadable()) {
              if (!audioItem.trackType.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, false);
                } else {
                  Intent intent = new Intent(
                      "net.talnevik.soundtrackofpes2015.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class
                  );
                  intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        break;
      }
      case 13: {
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (cacheService.cache != null && uri != null && uri.length() > 0) {
                final CacheItem.CacheState cacheState = cacheService.cache.getStatus(uri);
                // Cancellation is sent only for a URI whose cache state is DOWNLOADING, and it
                // goes to FileDownloader through the cache service's context.
                if (cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING) {
                  Intent intent = new Intent(
                      "net.talnevik.soundtrackofpes2015.FileDownloader.action.CANCEL", null,
                      cacheService.getApplicationContext(), FileDownloader.class
                  );
                  intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", uri);
                  cacheService.startService(intent);
                }
              }
            }
          }
        }
        break;
      }
      // Deletes the cached copy of the row, either directly or through a DELETE intent when the
      // cache service is not bound.
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "net.talnevik.soundtrackofpes2015.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class
              );
              intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    // Every handled group consumes the event; unknown groups and id -1 went to the superclass
    // above.
    return true;
  }

  @Override
  public void onItemSelected(final int index) {
    // Negative indexes, such as the -1 a list uses for no position, are ignored.
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        // The track-info entry is added only when the row's item exists; otherwise the header
        // falls back to a generic title. Each entry's group id is the action code
        // onContextItemSelected switches on.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        // The ringtone entry also needs telephony, matching the refusal in setAsSound.
        if (hasTelephony()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  private void playTrackAt(final int index) {
    if (playlist != null) {
      // The current index is set even if no service exists, so the row is selected for the next
      // play.
      playlist.setCurrentIndex(index);
    }
    // The item is read through the adapter's playlist, the instance on screen; with no adapter or
    // no item nothing is played.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null)
        ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if (audioItem != null) {
      if (service != null) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setResumePlayback(false);
        final Intent serviceIntent = new Intent(service.getPlayAction(), null,
                this, service.getClass());
        serviceIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Clearing titleView makes updateSeekBar fetch the now-playing text from the service
        // again.
        titleView = null;
        if (!serviceBound) {
          bindRequested = true;
          // When not yet bound, the play intent is reused to bind, and playerConnection then
          // finishes the UI update.
          bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void updateSeekBar()
  {
    // The seek bar is looked up on every call because onStop clears the field, and it is enabled
    // only while the service plays this activity's list.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (service != null && isPlayingOurPlaylist()) {
        seekBar.setEnabled(true);
        if (service.hasCurrentTrack()) {
          seekBar.setMax(service.getDuration());
          if (titleView == null) {
            setTitleText(service.getNowPlayingText());
          }
          int seekPosition = service.getCurrentPosition();
          // A position of -1 means none is available; the bar and time show zero instead.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = service.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.formatTime(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          if (service.isPlaying()) {
            // While playing, progressUpdater takes over and refreshes the bar once a second.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call. Only drags by the user seek, and only
        // when our list is playing, though the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar prgSeekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (service != null) {
                if (isPlayingOurPlaylist()) {
                  service.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.formatTime(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(service.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
   * manager finds it when the intent is handled.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.action.SAVE",
        null, this, Audio227079_PlaylistManager.class);
    intent.putExtra("net.talnevik.soundtrackofpes2015.PlaylistManager.extra.FILENAME", "Audio227079_playlist.json");
    Audio227079_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Refreshes position and time and reposts itself every 1000 ms while the service reports
   * playing; the chain ends on the first run after playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (service != null) {
        if (seekBar != null) {
          final int seekPosition = service.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (service.isPlaying()) {
            seekBar.postDelayed(Audio227079.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Checks run in order: external storage mounted, a list present, a valid row, not a live stream,
   * and a phone present when the type is ringtone. Each failure shows its own toast. Example:
   * pendingIndex -1 fails isValidIndex and shows the could-not-get-item toast.
   */
  private void setAsSound(final int index, final int ringtoneType) {
    String mediaState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          boolean isStream = audioItem.trackType.isLiveStream();
          if (isStream) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The item, the list folder and the RingtoneManager type go to SetRingtoneService; its
            // outcome is broadcast as RINGTONE_SET or ERROR.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("net.talnevik.soundtrackofpes2015.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("net.talnevik.soundtrackofpes2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(final int ringtoneType) {
    String typeName;
    // Only the three RingtoneManager types used by setAsSound have names; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return typeName;
  }

  /**
   * Parks the sound type and row, then explains why write-settings access is needed. OK opens the
   * system write-settings screen for this package with request code 50, which onActivityResult
   * checks.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index)
  {
    pendingRequestCode = requestCode;
    pendingIndex = index;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + Audio227079.this.getPackageName()));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingIndex = -1;
      }
    };
    showPermissionRationale(getString(R.string.write_settings_permission_request),
        onClickListener, onCancelListener);
  }

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The list on screen. It can be replaced by the service's instance on connect and by each
   * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
   */
  private Playlist playlist;

  private void applyThemeTint(final int swatchTint)
  {
    // -1 means no swatch, so the default tint becomes the toolbar theme's text colour; a theme id
    // of 0 leaves the previous value.
    if (swatchTint == -1) {
      // return to defaults.
      int themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context toolbarContext = ThemeUtil.wrapContext(this, themeResId);
        defaultTint = ThemeUtil.getTextColor(toolbarContext);
      }
    } else {
      defaultTint = swatchTint;
    }
    // activeTint starts equal to defaultTint and becomes a secondary shade only when a toolbar
    // theme is found.
    activeTint = defaultTint;
    int themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context toolbarContext = ThemeUtil.wrapContext(this, themeResId);
      activeTint = ThemeUtil.getSecondaryTint(toolbarContext, defaultTint);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(defaultTint);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(defaultTint);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(defaultTint);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio227079_activity_title);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int tintColor) {
    // A -1 colour leaves the controls background unchanged, but the tint is applied in either
    // case.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeTint(tintColor);
  }

  /**
   * Runs on a worker thread and reads the host's fields directly. It returns whether any cache
   * entry changed, and onPostExecute repaints the list on the main thread only in that case. The
   * loop checks isCancelled on each row, so cancel(true) from startMetadataSync or onStop stops it
   * early.
   */
  final class MetadataSyncTask extends AsyncTask
  {
    Audio227079 host;

    @Override
    protected final Object doInBackground(final Object[] args) {
      boolean statusChanged = false;
      if (host.playlist != null && host.cacheService != null) {
        final String mediaState = Environment.getExternalStorageState();
        // A read-only mount still allows existence checks; any other state counts as unavailable,
        // so every downloaded file then gets marked missing.
        final boolean mediaAvailable =
            Environment.MEDIA_MOUNTED.equals(mediaState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
        final boolean networkAvailable =
            NetworkUtil.isNetworkAvailable();

        if (host.service != null) {
          final boolean playlistsEqual =
              host.playlist.isSameAs(host.service.getPlaylist());
          // When another list is playing, an empty item stands in for the current track; the
          // playlistsEqual guard below keeps such rows from being marked as playing.
          final AudioItem serviceItem =
              playlistsEqual ? host.service.getCurrentItem() : AudioItem.empty();
          final int trackCount = host.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            final AudioItem playlistItem = host.playlist.getItem(index);
            if (playlistItem != null) {
              final String fileName = playlistItem.uri;

              final boolean trackMatches = AudioItem.matches(serviceItem, playlistItem);

              if (host.cacheService.isKnown(fileName)) {
                final CacheItem cacheItem = host.cacheService.getItem(fileName);
                if (cacheItem.downloaded) {
                  // Example: a downloaded row whose file has been deleted, or any downloaded row
                  // while storage is unmounted, gets setAvailable false and counts as a change.
                  final boolean fileExists = (mediaAvailable && host.cacheService != null &&
                      (fileName != null && fileName.length() > 0) &&
                      (new File(host.cacheService.getFilePath(fileName)).exists()));
                  if (!fileExists) {
                    host.cacheService.setAvailable(fileName, false);
                    statusChanged = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloadable non-stream rows are started only while the network is
                // available; otherwise they stay queued for a later pass.
                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable()) {
                    if (!playlistItem.trackType.isLiveStream()) {
                      host.cacheService.download(playlistItem.uri, false, false);
                    }
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {
                  // A row still marked as playing or streaming that is not the service's current
                  // track is set back to STOPPED.
                  if (!playlistsEqual || !trackMatches) {
                    host.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                    statusChanged = true;
                  }
                }
              }
              // The current track's state is mirrored from the service as STREAMING, PLAYING or
              // PAUSED; a stopped service leaves the mark unchanged.
              if (playlistsEqual && trackMatches) {
                if (host.service.isPlaying()) {
                  if (host.service.isStreaming()) {
                    host.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                    statusChanged = true;
                  } else {
                    host.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                    statusChanged = true;
                  }
                } else if (host.service.isPaused()) {
                  host.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                  statusChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service only file availability is checked, and no row's play state is
          // touched.
          final int trackCount = host.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++) {
            final AudioItem playlistItem = host.playlist.getItem(index);
            if (playlistItem != null) {
              final String fileName = playlistItem.uri;
              if (host.cacheService.isKnown(fileName)) {
                final CacheItem cacheItem = host.cacheService.getItem(fileName);
                if (cacheItem.downloaded) {
                  final boolean fileExists = (mediaAvailable && host.cacheService != null &&
                      (fileName != null && fileName.length() > 0) &&
                      (new File(host.cacheService.getFilePath(fileName)).exists()));
                  if (!fileExists) {
                    host.cacheService.setAvailable(fileName, false);
                    statusChanged = true;
                  }
                }
              }
            }
          }
        }
      }
      return statusChanged;
    }

    @Override
    protected final void onPostExecute(Object returnedValue) {
      // doInBackground returns its boolean autoboxed, so the cast always succeeds.
      boolean statusChanged = (Boolean) returnedValue;
      if (!isCancelled() && statusChanged && host.recyclerView != null) {
        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * A cancelled task makes no UI changes, because onPostExecute is not called after a cancel.
     */
    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the return from the write-settings screen. If access was given, the parked
    // request continues to the storage permission step; if not, it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingIndex != -1) {
          requestWritePermission(pendingRequestCode, pendingIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play hands the activity's list to the service and plays its current index, or 0 without a
      // list. Unlike playTrackAt, it does not bind or reset resume playback.
      if (viewId == R.id.play) {
        if (service != null) {
          service.setPlaylist(playlist);
          service.startIndex = 0;
          final Intent serviceIntent = new Intent(service.getPlayAction(), null,
                  this, service.getClass());
          serviceIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (service != null) {
          final Intent serviceIntent = new Intent(
            service.getPauseAction(), null,  this,  service.getClass()
          );
          startService(serviceIntent);
        }
      } else if (viewId == R.id.stop) {
        if (service != null) {
          final Intent serviceIntent = new Intent(
            service.getStopAction(), null,  this,  service.getClass()
          );
          startService(serviceIntent);
        }
      } else if (viewId == R.id.prev) {
        // While our list is playing, the service moves the track. Otherwise only the list's
        // current index moves and the rows repaint, without starting playback.
        if (isPlayingOurPlaylist()) {
          final Intent serviceIntent = new Intent(
            service.getPreviousAction(), null,  this,  service.getClass()
          );
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingOurPlaylist()) {
          final Intent serviceIntent = new Intent(
            service.getNextAction(), null,  this,  service.getClass()
          );
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The toggle reads the stored mode, so it works before any playlist exists.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio227079_activity_title);
    // The controls layout is inflated into the stub. Setting no inflated id keeps the
    // music_controls id, which onToolbarSwatchReady later looks up as a LinearLayout.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    /* Prepare for playlist. */
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Array entries are class names relative to the package. Example: an entry "Audio227079"
    // becomes "net.talnevik.soundtrackofpes2015.Audio227079" and matches getClass().getName().
    if (activityIndex == -1) {
      android.content.res.Resources res = getResources();
      String[] indexClassNames = res.getStringArray(R.array.activity_000_classes);
      String thisActivityClassName = getClass().getName();
      boolean matchFound = false;
      String resPackage = getPackageName() + ".";
      for (int i = 0, n = indexClassNames.length; i < n; i++) {
        String indexClassName = resPackage + indexClassNames[i];
        if (thisActivityClassName.equals(indexClassName)) {
          activityIndex = i;
          matchFound = true;
          break;
        }
      }
      if (!matchFound) {
        activityIndex = -1;
      }
    }
    boolean hasSavedInfo = false;
    // These keys must match those written in onSaveInstanceState, including "LastBad7Html".
    // hasSavedInfo is true when a track-info request or dialog was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      hasSavedInfo = pendingTrack != null || showingTrackInfo;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    awaitingRefresh = false;
    // When the manager is not already loading, an expandable list is requested from the file, with
    // a 24-hour max age on a plain start and 0 when track info is being restored; otherwise the
    // list is built directly from resource arrays.
    if (!Audio227079_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        final boolean fileIsStale = !showingTrackInfo && !hasSavedInfo;
        loadPlaylist(fileIsStale ? 86400000L : 0L);
      } else {
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio227079/playlist_704652_652434_227079";
        playlistBuilder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        android.content.res.Resources res = getResources();
        playlistBuilder.setTracks(res.getStringArray(R.array.Audio227079_track_files),
            res.getStringArray(R.array.Audio227079_track_titles),
            res.getStringArray(R.array.Audio227079_track_descriptions),
            res.getStringArray(R.array.Audio227079_track_types));
        playlist = playlistBuilder.build();
        refreshAdapter();
      }
    } else {
      // A load in progress will answer by broadcast once onStart registers the receiver; here only
      // the flags are set, from scratch on a fresh start, and the spinner is shown if an expansion
      // is running.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio227079_PlaylistManager.isExpanding(this)) {
        startRefreshIcon();
      }
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adLayout);
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeTint(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Dialog 2 shows track info, and its OK or cancel clears showingTrackInfo. Dialog 3 is the
    // indeterminate progress shown while info is fetched.
    switch (id) {
      case 2: {
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running fetch and forgets the pending
            // track, so no info dialog follows.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              Audio227079.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is shown as an action icon when there is room; refresh is kept only while
    // refreshNeeded, and refreshItem is null otherwise.
    if (showShare) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      // Starts a spinner that was asked for before the menu existed.
      if (progressPending) {
        startRefreshIcon();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The info task is cancelled and the service reference dropped after the superclass has
    // finished.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    service = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = null;
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        boolean playingUs = false;
        AudioItem audioItem = null;
        String title = null;
        // The service's current track is preferred, whichever list it comes from, with its URI
        // appended when shareable; the activity's selected row is used only when the service has
        // no current track.
        if (service != null) {
          if (service.hasCurrentTrack()) {
            playingUs = true;
            title = service.getNowPlayingText();
            if (title != null && title.length() > 0) {
              if (!title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
              }
            }
            audioItem = service.getCurrentItem();
            if (audioItem != null) {
              if (audioItem.isUrlShareable()) {
                if (shareText.length() > 0) {
                  shareText += " ";
                }
                shareText += audioItem.uri;
              }
            }
          }
        }
        if (!playingUs) {
          if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              audioItem = playlist.getCurrentItem();
              shareText = describeNowPlaying(audioItem);
            }
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      }
      case R.id.stop: {
        if (service != null) {
          intent = new Intent(
            service.getStopAction(), null,  this,  service.getClass()
          );
          startService(intent);
        }
        break;
      }
      case R.id.refresh: {
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // The shuffle and repeat items mark handled false so the superclass also sees them; repeat
      // items reach the superclass only when no playlist exists.
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and track state each time the screen leaves the front.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each info row is shown only when its text is non-empty; empty or null fields hide the
      // heading, line and text together.
      case 2: {
        if (showingTrackInfo) {
          if (infoView != null) {
            TextView titleTextView = (TextView)infoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
              if (infoTitle != null && infoTitle.length() > 0) {
                titleTextView.setText(infoTitle);
              } else {
                titleTextView.setText(getString(R.string.track_has_no_title));
              }
            }
            View heading = null;
            View line = null;
            TextView infoTextView = null;
            heading = infoView.findViewById(R.id.artist_heading);
            line = infoView.findViewById(R.id.artist_line);
            infoTextView = (TextView)infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (infoTextView != null) {
                infoTextView.setText(infoArtist);
                infoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (infoTextView != null) {
                infoTextView.setVisibility(View.GONE);
              }
            }
            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            infoTextView = (TextView)infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (infoTextView != null) {
                infoTextView.setText(infoAlbum);
                infoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (infoTextView != null) {
                infoTextView.setVisibility(View.GONE);
              }
            }
            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            infoTextView = (TextView)infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (infoTextView != null) {
                infoTextView.setText(infoYear);
                infoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (infoTextView != null) {
                infoTextView.setVisibility(View.GONE);
              }
            }

            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            infoTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (infoTextView != null) {
                infoTextView.setText(infoShoutcast);
                infoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (infoTextView != null) {
                infoTextView.setVisibility(View.GONE);
              }
            }

            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            infoTextView = (TextView)infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (infoTextView != null) {
                infoTextView.setText(infoDescription);
                infoTextView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posting the scroll lets the new description lay out first, so the restored
                  // offset can be reached.
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, infoScrollY);
                    }
                  });
                }
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (infoTextView != null) {
                infoTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      }
      // onPrepareDialog runs on each showDialog(3), so each call starts a new fetch. Streams use
      // ShoutcastInfoTask unless their URI is lastBadHtml, which shows empty metadata at once;
      // files use AssetTagTask for assets or RemoteTagTask otherwise.
      case 3: {
        final AudioItem track = pendingTrack;
        if (track != null) {
          if (track.trackType.isLiveStream()) {
            if (isNewHtml(track.uri)) {
              pendingTrack = track;
              final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(final Object result) {
                  showTrackInfoDialog(track, (StreamMetadata) result);
                }
              };
              final ShoutcastInfoTask task = new ShoutcastInfoTask(taskListener);
              trackInfoTask = task;
              task.execute(track.uri);
            } else {
              showTrackInfoDialog(track, StreamMetadata.empty());
            }
          } else {
            pendingTrack = track;
            final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoReady(final Object result) {
                showTrackInfoDialog(track, null);
              }
            };
            if (track.isAsset()) {
              final AssetTagTask task = new AssetTagTask(taskListener);
              trackInfoTask = task;
              try
              {
                String fileName = track.uri;
                String subFolder = playlist.folder;
                // Assets inside a list folder are opened by relative path. Example: folder "music"
                // and URI "a.mp3" open "music/a.mp3".
                if (subFolder != null && !"".equals(subFolder)) {
                  fileName = subFolder + "/" + fileName;
                }
                task.execute(getAssets().openFd(fileName));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Audio227079.this.removeDialog(3);
                    }
                  });
                }
              }
            } else {
              final RemoteTagTask task = new RemoteTagTask(taskListener);
              trackInfoTask = task;
              task.execute(track.uri);
            }
          }
        } else {
          // With no pending track, for example after a cancel, the progress dialog is removed
          // instead of being left spinning.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                Audio227079.this.removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null)
    {
      Menu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null)
      {
        // Checks the submenu items that match the stored modes each time the menu opens.
        int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem itemToCheck = modeMenu.findItem(resId);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null)
    {
      Menu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            resId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            resId = R.id.repeat_mode_all;
            break;
          }
          case OFF:
          default:
          {
            resId = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem itemToCheck = modeMenu.findItem(resId);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1: {
        // An empty result array counts as a denial. The pending state is cleared afterwards for
        // every request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable screen, an EXPANDED status triggers a new expansion and a SAVED
    // status triggers a load with a 24-hour max age; any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      final PlaylistStatus status = Audio227079_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining the instance; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored infoScrollY is saved.
    if (showingTrackInfo) {
      if (infoView != null) {
        View scrollView = infoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          infoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", infoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START action so the service exists. bindRequested blocks another bind until
    // onStop or a connect.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent serviceIntent = new Intent(
              "net.talnevik.soundtrackofpes2015.audio.action.START",
              null, this, AudioService.class);
      serviceIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only if absent and is nulled in onStop, so registrations stay
    // paired with unregistrations.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("net.talnevik.soundtrackofpes2015.broadcast.STATE_CHANGED");
      audioFilter.addAction("net.talnevik.soundtrackofpes2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("net.talnevik.soundtrackofpes2015.broadcast.POSITION_CHANGED");
      audioFilter.addAction("net.talnevik.soundtrackofpes2015.broadcast.TRACK_CHANGED");
      audioFilter.addAction("net.talnevik.soundtrackofpes2015.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("net.talnevik.soundtrackofpes2015.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.talnevik.soundtrackofpes2015.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.talnevik.soundtrackofpes2015.Audio227079.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, cacheFilter);
    }
    // Redraws the seek bar at once if a service connection is already live.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving one.
    if (playlistExpandable && !Audio227079_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    // Unbinding here is why serviceBound and cacheBound are cleared; both connections are made
    // again in the next onStart.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again; any running spinner is
    // stopped.
    titleView = null;
    seekBar = null;
    stopRefreshIcon();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared parentChecker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
