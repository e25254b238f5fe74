/*
 * Runs a service that wraps an in-memory cache of audio files, keyed by source URI, and forwards
 * its CacheStore calls to a delegate map. Three helper services do the work through intents: a
 * downloader that fetches files, a saver that writes the map out and a loader that reads it back.
 * Commands come in through onStartCommand or by direct calls on the bound service. Results come
 * back as broadcasts to three inner receivers, which update item state and send AudioCache-level
 * broadcasts. Every status change in the map becomes a STATUS_CHANGE broadcast, and the outside
 * listener is told too. Saves and loads are tracked by the current file name, so stale results are
 * ignored, and a load of a file still being saved waits until that save ends.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so a bound client can use the service as the cache. Each delegating
 * method checks cache for null, because onDestroy clears it. In that case it returns an empty
 * default: an empty string, false, NONE or CacheItem.empty().
 */
public class AudioCacheService extends Service
  implements CacheStore
{
  /**
   * Set true when a load is started and cleared when the loader reports LOADED, CANCELLED or ERROR
   * for currentLoadFileName.
   */
  private boolean loading;
  /**
   * True from saveCache until the saver reports back for currentSaveFileName. loadCache reads it
   * to decide whether a load must wait.
   */
  private boolean saving;
  /**
   * Name the running save writes to, or empty when idle. A second saveCache of the same name is
   * skipped while it is set, and saver results for any other name are ignored.
   */
  private String currentSaveFileName;
  /**
   * Name the running load reads from, or empty when idle. It plays the same gatekeeping role for
   * loader results as currentSaveFileName does for saves.
   */
  private String currentLoadFileName;
  /**
   * A load parked because a save of the same file was running; the empty string means none is
   * waiting.
   */
  String pendingLoadFileName = "";

  /**
   * Last file whose load was accepted. onDestroy saves the map back under this name, and while it
   * is still empty saveCache's empty-name check makes that save a no-op.
   */
  String loadedFileName = "";
  private final Handler handler = new Handler();

  /**
   * Each receiver field is null while unregistered, so onCreate registers only once and onDestroy
   * unregisters only what is registered.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;

  private AudioCacheSaverReceiver cacheSaverReceiver;

  private AudioCacheLoaderReceiver cacheLoaderReceiver;

  /**
   * Delegate that holds all items. The loader's result replaces it wholesale and onDestroy sets it
   * to null. saveCache casts it to AudioCacheMap, so it must stay that type.
   */
  CacheStore cache = new AudioCacheMap();

  /**
   * Optional outside listener, told of each status change after the STATUS_CHANGE broadcast goes
   * out.
   */
  private CacheListener listener;

  @Override
  public final String getCacheDirPath() {
    return this.cache != null ? this.cache.getCacheDirPath() : "";
  }

  @Override
  public final CacheItem getItem(String fileName)
  {
    return this.cache != null ? this.cache.getItem(fileName) : CacheItem.empty();
  }

  @Override
  public final void setProgress(String fileName, int progress) {
    if (this.cache != null)
      this.cache.setProgress(fileName, progress);
  }

  @Override
  public final void setItem(String fileName, int progress, CacheItem.CacheState status)
  {
    if (this.cache != null)
      this.cache.setItem(fileName, progress, status);
  }

  @Override
  public final void setPath(String fileName, String tempPath)
  {
    if (this.cache != null)
      this.cache.setPath(fileName, tempPath);
  }

  @Override
  public final void setStatus(String fileName, CacheItem.CacheState status)
  {
    if (this.cache != null)
      this.cache.setStatus(fileName, status);
  }

  @Override
  public final void setAvailable(String fileName, boolean available)
  {
    if (this.cache != null)
      this.cache.setAvailable(fileName, available);
  }

  @Override
  public final void setListener(CacheListener listener)
  {
    // Stored here rather than passed to cache, because the cache's own listener is the internal
    // one that broadcasts; replacing it would stop STATUS_CHANGE broadcasts.
    this.listener = listener;
  }

  /**
   * Returns true when the request was handled: either the file was already on disk and
   * ALREADY_IN_CACHE was sent, or a download was queued. Returns false for a null or empty name, a
   * null cache, or no network when the file isn't usable from the cache. True does not mean the
   * download succeeded.
   */
  public final boolean download(String fileName, boolean overwrite, boolean autoPlay)
  {
    if ((this.cache != null) && (fileName != null) && (fileName.length() > 0))
    {
      // With overwrite false, a cached entry is trusted only if its file still exists. If the file
      // is gone, control falls through to a new download.
      if ((!overwrite) && (this.cache.isCached(fileName)))
      {
        String path = this.cache.getFilePath(fileName);
        if (new File(path).exists())
        {
          // Setting READY fires the internal listener, so STATUS_CHANGE is broadcast before
          // ALREADY_IN_CACHE.
          this.cache.setStatus(fileName, CacheItem.CacheState.READY);

          Intent intent = new Intent();
          intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fileName);
          intent.putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", path);
          intent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", autoPlay);
          sendBroadcast(intent);

          return true;
        }
      }

      // When offline, no state changes and the method returns false.
      if (NetworkUtil.isConnected())
      {
        this.cache.setStatus(fileName, CacheItem.CacheState.QUEUED);

        // Creates the cache directory before the downloader writes into it; mkdirs does nothing
        // when the directory already exists.
        new File(this.cache.getCacheDirPath()).mkdirs();
        // Stores a fresh temp path on the item before the downloader starts. TO_PATH below carries
        // the final path from getFilePath, not this temp path.
        this.cache.setPath(fileName, this.cache.createTempPath(fileName));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fileName);
        intent.putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", this.cache.getFilePath(fileName));
        intent.putExtra("net.talnevik.soundtrackofpes2015.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether an existing cached file is reused.
        intent.putExtra("net.talnevik.soundtrackofpes2015.extra.OVERWRITE", false);
        // The downloader rejects these MIME types. An HTML reply is treated as a failure, not as
        // audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("net.talnevik.soundtrackofpes2015.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Progress and the result come back later as FileDownloader broadcasts, handled by
        // FileDownloaderReceiver.
        startService(intent);

        return true;
      }
    }
    return false;
  }

  /**
   * Sends a generic ERROR with an empty FILE extra and no message. It is used for loader and saver
   * errors, and for downloader errors that carry no message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * The status travels as the enum constant's name() string, for example "DOWNLOADING", together
   * with the file name.
   */
  final void broadcastStatusChange(String fileName, CacheItem.CacheState status)
  {
    Intent intent = new Intent();
    intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.talnevik.soundtrackofpes2015.extra.STATUS", status.name());
    intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILE", fileName);
    sendBroadcast(intent);
  }

  @Override
  public final boolean isKnown(String fileName) {
    return this.cache != null ? this.cache.isKnown(fileName) : false;
  }

  @Override
  public final boolean isCached(String fileName)
  {
    return this.cache != null ? this.cache.isCached(fileName) : false;
  }

  @Override
  public final CacheItem.CacheState getStatus(String fileName)
  {
    return this.cache != null ? this.cache.getStatus(fileName) : CacheItem.CacheState.NONE;
  }

  @Override
  public final String getFilePath(String fileName)
  {
    return this.cache != null ? this.cache.getFilePath(fileName) : "";
  }

  @Override
  public final String getTempPath(String fileName)
  {
    return this.cache != null ? this.cache.getTempPath(fileName) : "";
  }

  @Override
  public final String createTempPath(String fileName)
  {
    return this.cache != null ? this.cache.createTempPath(fileName) : "";
  }

  /**
   * Hands the whole map and the target name to the AudioCacheSaver service. It does nothing for an
   * empty name, a null cache, or a name already being saved. It does not wait for a save of
   * another name: after saveCache("a") then saveCache("b"), currentSaveFileName is "b", so the
   * SAVED result for "a" fails the name check and is ignored.
   */
  final void saveCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (!fileName.equals(this.currentSaveFileName)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
      intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME", fileName);
      this.saving = true;
      this.currentSaveFileName = fileName;
      startService(intent);
    }
  }

  /**
   * Starts the AudioCacheLoader for the name unless that name is already loading. Example: a save
   * of "x" is running and loadCache("x") is called, so pendingLoadFileName becomes "x" and the
   * method returns. When the saver reports on "x", its receiver calls loadCache("x") again, which
   * now starts the loader.
   */
  final void loadCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (this.cache != null) && (!fileName.equals(this.currentLoadFileName)))
    {
      // A load of the file being saved waits as pending; the saver's receiver starts it when the
      // save ends.
      if (this.saving && fileName.equals(this.currentSaveFileName)) {
        this.pendingLoadFileName = fileName;
        return;
      }
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME", fileName);
      this.loading = true;
      this.currentLoadFileName = fileName;
      startService(intent);

      // Clears the parked slot when this call is the one that starts the parked load.
      if (fileName.equals(this.pendingLoadFileName))
        this.pendingLoadFileName = "";
    }
  }

  /**
   * Returns false for a null cache, an empty name, no network, or a file that isn't cached;
   * otherwise it returns true. The actual delete runs asynchronously, and a failure shows up only
   * later as an ERROR broadcast. If the stored path is empty, nothing is done but true is still
   * returned.
   */
  public final boolean deleteCachedFile(final String fileName)
  {
    boolean res = true;
    if ((this.cache != null) && (fileName != null) && (fileName.length() > 0) && 
      (NetworkUtil.isConnected()) && (this.cache.isCached(fileName)))
    {
      final String filePath = this.cache.getFilePath(fileName);
      if ((filePath != null) && (filePath.length() > 0))
      {
        if (new File(filePath).exists())
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteResult(boolean result) {
              if (result) {
                // On success the entry stays known but is marked unavailable with status READY,
                // and a DELETED broadcast carries the URI and the path.
                AudioCacheService.this.cache.setAvailable(fileName, false);
                AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.DELETED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fileName);
                intent.putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", filePath);
                AudioCacheService.this.sendBroadcast(intent);
              } else {
                // The failure message is built from a string resource with the path filled in, and
                // sent as ERROR_MESSAGE along with FILE.
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                Intent intent = new Intent();
                intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.ERROR");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE", msg);
                intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILE", fileName);
                AudioCacheService.this.sendBroadcast(intent);
              }
            }
          }).execute(filePath);
        else {
          // The file is already gone from disk, so only the item state changes, with no DELETED
          // broadcast.
          this.cache.setAvailable(fileName, false);
          this.cache.setStatus(fileName, CacheItem.CacheState.READY);
        }
      }
    }
    else
    {
      res = false;
    }
    return res;
  }

  /**
   * Shared by the loader and saver receivers; the name goes in the FILENAME extra, not in
   * FROM_URI.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // The returned binder wraps this service, so a client can call the CacheStore methods,
    // download and deleteCachedFile directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    // Replaces a null cache, or the shared EMPTY map, with a fresh one.
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
      this.cache = new AudioCacheMap();
    // Internal listener: each status change in the map becomes a STATUS_CHANGE broadcast and is
    // then passed to the outside listener. AudioCacheLoaderReceiver installs the same logic on a
    // loaded map, because that map replaces this one.
    this.cache.setListener(new CacheListener()
    {
      @Override
      public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
        AudioCacheService.this.broadcastStatusChange(fileName, status);

        if (AudioCacheService.this.listener != null)
          AudioCacheService.this.listener.onStatusChanged(fileName, status);
      }
    });
    // Listens for the downloader's four result actions with the DEFAULT category that the
    // broadcasts here also carry.
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.CANCELLED");
      filter.addAction("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
        registerAppReceiver(this.fileDownloaderReceiver, filter);
      }
    }
    if (this.cacheSaverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheSaverReceiver = new AudioCacheSaverReceiver();
      if (this.cacheSaverReceiver != null)
      {
        registerAppReceiver(this.cacheSaverReceiver, filter);
        // Save tracking is reset only when the receiver is newly registered, so that no earlier
        // state blocks the first save.
        this.saving = false;
        this.currentSaveFileName = "";
      }
    }
    if (this.cacheLoaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheLoaderReceiver = new AudioCacheLoaderReceiver();
      if (this.cacheLoaderReceiver != null) {
        registerAppReceiver(this.cacheLoaderReceiver, filter);
        this.loading = false;
        this.currentLoadFileName = "";
      }
    }
  }

  /**
   * On API 33 and later, passes RECEIVER_NOT_EXPORTED so the receiver isn't exported to other
   * apps; older versions use plain registration.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  /**
   * The order matters. Unregistering first resets currentSaveFileName to "", so saveCache's
   * same-name check can't block the final save. saveCache must run before cache is set to null,
   * since it skips a null cache. The saver's answer is never seen, because its receiver is already
   * gone.
   */
  @Override
  public void onDestroy()
  {
    if (this.fileDownloaderReceiver != null) {
      unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.cacheSaverReceiver != null) {
      unregisterReceiver(this.cacheSaverReceiver);
      this.cacheSaverReceiver = null;
      this.saving = false;
      this.currentSaveFileName = "";
    }
    if (this.cacheLoaderReceiver != null) {
      unregisterReceiver(this.cacheLoaderReceiver);
      this.cacheLoaderReceiver = null;
      this.loading = false;
      this.currentLoadFileName = "";
    }
    saveCache(this.loadedFileName);
    if (this.cache != null) {
      this.cache.setListener(null);
    }
    // From here on, every CacheStore method returns its empty default.
    this.cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (!action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.START"))
    {
      if (action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.SAVE_CACHE"))
      {
        String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0))
          filename = "net.talnevik.soundtrackofpes2015_cache.dat";
        saveCache(filename);
      }
      else if (action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.LOAD_CACHE"))
      {
        String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0))
          filename = "net.talnevik.soundtrackofpes2015_cache.dat";
        loadCache(filename);
      }
      else
      {
        if (action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.SET_ITEM"))
          return START_NOT_STICKY;
        if (action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.DOWNLOAD"))
        {
          String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", false);

          // The boolean result is dropped, so a request refused while offline produces no
          // broadcast.
          download(fromUri, overwrite, autoplay);
        }
        else
        {
          if (action.equals("net.talnevik.soundtrackofpes2015.AudioCache.action.DELETE"))
          {
            String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");
            deleteCachedFile(fromUri);
          }
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  /**
   * Handles loader results only when FILENAME equals currentLoadFileName, so results of a replaced
   * or stale load are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentLoadFileName)))
        {
          AudioCacheService.this.loadedFileName = fileName;
          // The map sent by the loader replaces the whole current map, so items held only in the
          // old map are dropped.
          AudioCacheService.this.cache = ((AudioCacheMap)intent.getParcelableExtra("net.talnevik.soundtrackofpes2015.extra.AUDIO_CACHE"));

          if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
            AudioCacheService.this.pendingLoadFileName = "";
          }

          // The new map needs the internal listener again; without it, status changes after a load
          // would not be broadcast.
          AudioCacheService.this.cache.setListener(new CacheListener()
          {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
              AudioCacheService.this.broadcastStatusChange(fileName, status);

              if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
          });
          Intent resultIntent = new Intent();
          resultIntent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.LOADED");
          resultIntent.addCategory("android.intent.category.DEFAULT");
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME", fileName);
          AudioCacheService.this.sendBroadcast(resultIntent);

          // The load counts as finished only after LOADED has been broadcast.
          AudioCacheService.this.loading = false;
          AudioCacheService.this.currentLoadFileName = "";
        }
      }
      else if ("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentLoadFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);

          AudioCacheService.this.loading = false;
          AudioCacheService.this.currentLoadFileName = "";
        }
      }
      else if ("net.talnevik.soundtrackofpes2015.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentLoadFileName)))
        {
          AudioCacheService.this.broadcastError();

          AudioCacheService.this.loading = false;
          AudioCacheService.this.currentLoadFileName = "";
        }
      }
    }
  }

  /**
   * For the current save, each outcome (SAVED, CANCELLED or ERROR) ends the save and then runs any
   * parked load, so a waiting load goes ahead whether or not the save succeeded.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentSaveFileName)))
        {
          Intent resultIntent = new Intent();
          resultIntent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.SAVED");
          resultIntent.addCategory("android.intent.category.DEFAULT");
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME", fileName);
          AudioCacheService.this.sendBroadcast(resultIntent);

          AudioCacheService.this.saving = false;
          AudioCacheService.this.currentSaveFileName = "";

          // loadCache clears the slot itself when it starts the load. Clearing it here as well
          // drops the request when loadCache declines, for example when that name is already
          // loading.
          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
      else if ("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentSaveFileName)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);

          AudioCacheService.this.saving = false;
          AudioCacheService.this.currentSaveFileName = "";

          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
      else if ("net.talnevik.soundtrackofpes2015.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FILENAME");

        if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentSaveFileName)))
        {
          AudioCacheService.this.broadcastError();

          AudioCacheService.this.saving = false;
          AudioCacheService.this.currentSaveFileName = "";

          if ((AudioCacheService.this.pendingLoadFileName != null) && (AudioCacheService.this.pendingLoadFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
            AudioCacheService.this.pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Maps downloader events onto item states and AudioCache broadcasts, ignoring URIs the cache
   * doesn't know.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // This test is a separate if, so DOWNLOADING continues into the chain below, matches none of
      // its actions, and leaves at the ERROR check's return.
      if ("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.isKnown(fromUri)))
        {
          String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH");

          // Moves the item from QUEUED, set in download, to DOWNLOADING.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

          Intent resultIntent = new Intent();
          resultIntent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.DOWNLOADING");
          resultIntent.addCategory("android.intent.category.DEFAULT");
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fromUri);
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", toPath);
          AudioCacheService.this.sendBroadcast(resultIntent);
        }
      }

      if ("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.isKnown(fromUri)))
        {
          String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH");

          // Availability is set before the status, so STATUS_CHANGE listeners already see the item
          // as available.
          AudioCacheService.this.cache.setAvailable(fromUri, true);
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

          // The autoplay flag from the original request is passed back, so a receiver of
          // DOWNLOADED can decide whether to start playback.
          boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", false);

          Intent resultIntent = new Intent();
          resultIntent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.DOWNLOADED");
          resultIntent.addCategory("android.intent.category.DEFAULT");
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI", fromUri);
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.TO_PATH", toPath);
          resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.AUTOPLAY", autoplay);
          AudioCacheService.this.sendBroadcast(resultIntent);
        }
      }
      else if ("net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.isKnown(fromUri)))
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
      }
      else
      {
        if (!"net.talnevik.soundtrackofpes2015.FileDownloader.broadcast.ERROR".equals(action))
          return;

        String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.cache.isKnown(fromUri)))
        {
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

          // If the downloader sent a non-empty message, an ERROR broadcast carries that message.
          // Otherwise the generic broadcastError is used.
          String msg = intent.getStringExtra("net.talnevik.soundtrackofpes2015.extra.ERROR_MESSAGE");
          if ((msg != null) && (msg.length() > 0))
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction("net.talnevik.soundtrackofpes2015.AudioCache.broadcast.ERROR");
            resultIntent.addCategory("android.intent.category.DEFAULT");
            resultIntent.putExtra("net.talnevik.soundtrackofpes2015.extra.FILE", msg);
            AudioCacheService.this.sendBroadcast(resultIntent);
          }
          else
            AudioCacheService.this.broadcastError();
        }
      }
    }
  }
}
