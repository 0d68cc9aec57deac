/*
 * Runs a bound Android service that downloads files into a local cache, uploads local files to
 * remote paths, and keeps notifications for both. Each request is kept in queueItems under the
 * service lock, keyed by its normalized path. The QueueItem for a path owns that path's download
 * task, upload task and listener sets, and moves from queued to in-progress as its
 * QueueItemListener reports start and byte progress. Downloads go through downloadQueue and
 * uploads through a single-thread executor; after an upload ends, the upload runner may start a
 * download for primary callbacks still waiting. TransferNotifier turns favorites into downloads
 * behind one shared notification, while createUploadCallback gives each upload batch its own
 * notification. Nested locks are taken as service lock, then QueueItem, then TransferNotifier.
 */
package com.quanoren.aw.android.fts;

import static com.quanoren.aw.android.util.logging.LogLevel.DEBUG;
import static com.quanoren.aw.android.util.logging.LogLevel.ERROR;
import static com.quanoren.aw.android.util.logging.LogLevel.INFO;
import static com.quanoren.aw.android.util.logging.LogLevel.VERBOSE;
import static com.quanoren.text.DomainNames.normalize;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.quanoren.common.concurrent.BoundedQueue;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.cache.FileCache;
import com.quanoren.aw.android.api.cache.ProgressListener;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.CanceledTransferException;
import com.quanoren.aw.android.api.error.ContentBlacklistedException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.NewerTransferException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.rest.RestApiVersions;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.cache.CacheKey;
import com.quanoren.aw.android.cache.CachedItem;
import com.quanoren.aw.android.ui.activity.FailedUploadsActivity;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A global Android service that enqueues download(1 at a time) and upload(1 at a time) requests.
 * The service also maintains notifications for background transfers.
 */
public class FileTransferService extends Service {
  private static final TaggedLogger logger = TaggedLogger.create("FTS");

  /**
   * Returned from onBind, so clients in the same process get this service object directly through
   * getService.
   */
  private final LocalBinder binder = new LocalBinder();

  /** For showing file transfer notifications. */
  private NotificationManager notificationManager;

  /** Cache of transferred files. */
  private FileCache cacheManager;

  private TransferNotifier notifier;

  /**
   * Starts at 0: the TransferNotifier built in onCreate takes the first id, and each upload batch
   * takes the next one.
   */
  private final AtomicInteger nextNotificationId = new AtomicInteger();

  /**
   * Keeps the live cache limits in step with changed preferences; the fallback values match the
   * limits resetCache restores.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
          if ("cacheSize".equals(key)) {
            cacheManager.setMaxCacheSize(preferences.getLong("cacheSize", 209715200L));
          } else if ("maxFileSize".equals(key)) {
            cacheManager.setMaxFileSize(preferences.getLong("maxFileSize", 10485760L));
          }
        }
      };

  /**
   * Order matters: cacheManager must exist before the preference listener can fire, and
   * notificationManager must exist before TransferNotifier can post notifications.
   */
  @Override
  public void onCreate() {
    Context context = getApplicationContext();
    logger.log(INFO, "FTS onCreate");

    PublicPreferences prefs = PublicPreferences.getInstance(context);
    cacheManager = new FileCache(context, prefs.getCacheSize(), prefs.getMaxFileSize());

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; both notification builders in this class
    // use this channel id there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.app_name);
      NotificationChannel channel = new NotificationChannel("file_transfer_channel_id", name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Drops any notifications still showing from an earlier run of the service, since none of
    // their transfers are tracked by this instance.
    notificationManager.cancelAll();

    notifier = new TransferNotifier();

    prefs.registerChangeListener(preferenceListener);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logger.log(INFO, "FTS onStartCommand");
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    logger.log(INFO, "FTS onBind");
    return binder;
  }

  @Override
  public void onDestroy() {
    // Executor shutdown lets uploads already submitted finish but refuses new ones; startUpload
    // must not be called after this.
    logger.log(INFO, "FTS onDestroy: closing DB");
    cacheManager.closeDatabase();
    uploadExecutor.shutdown();
  }

  /**
   * Called when the app's task is removed; cancels all notifications.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    logger.log(INFO, "FTS onTaskRemoved: canceling notifications");
    notificationManager.cancelAll();
  }

  /**
   * Enqueue a download task to be handled by the background thread.
   * @param item BaseTransferItem item to be downloaded
   */
  public <T extends BaseTransferItem> void enqueueDownload(final T item, TransferListenerFactory<T> factory, Integer timeout) {
    // The listener is created outside the lock because the factory may touch the item, for example
    // storing the listener on it for later cancelation.
    final TransferListener listener = factory.createListener(item);
    String path = item.getName();
    Set<PathListener> currentListeners;
    synchronized (lock) {
      QueueItem qItem = queueItems.get(normalize(path));
      // An existing entry may be a running or queued download or an upload; the new listener joins
      // it as a primary callback, and addCallback replays the current state to it, so no second
      // task is queued.
      if (qItem != null) {
        logger.log(DEBUG, "adding downloader callback for %s", path);
        qItem.addCallback(listener, true);
      } else {
        logger.log(DEBUG, "queueing downloader %s", path);
        // A new entry starts in DOWN_QUEUED; attachDownload then tells its listener it is queued
        // before the task reaches the queue.
        qItem = new QueueItem(path, listener, false);

        FileDownloadTask
            task =
            new FileDownloadTask((HcpAnywhereApplication) getApplication(), cacheManager, item.getName(), item.getUniqueId(),
                item.getParentId(), qItem.newDownloadListener(), timeout);
        qItem.attachDownload(task);
        queueItems.put(normalize(path), qItem);
        downloadQueue.enqueue(newDownloadTask(task, qItem));
      }
      // Path listeners are copied under the lock and called after it is released, so a listener
      // can add or remove listeners, or enqueue again, without deadlock or concurrent
      // modification.
      currentListeners = copyListeners();
    }
    notifyListeners(path, currentListeners);
  }

  public CacheFile updateCacheUniqueId(String remotePath, String uniqueId, String parentUniqueId) {
    return cacheManager.updateCacheUniqueId(remotePath, uniqueId, parentUniqueId);
  }

  /**
   * Removes the paths from favorites and from the shared notification, and cancels their
   * notification callbacks.
   */
  public void removeTransfers(Set<String> names) {
    notifier.removeTransfers(names);
  }

  public void removeTransfer(String name) {
    removeTransfers(Collections.singleton(name));
  }

  public CacheKey updateFavoriteUniqueId(String remotePath, String uniqueId, String parentUniqueId) {
    return notifier.updateFavoriteUniqueId(remotePath, uniqueId, parentUniqueId);
  }

  public boolean isFavorite(String path) {
    return cacheManager.hasFavorite(path);
  }

  /**
   * Each item becomes a favorite; items not already tracked get a notification entry and a
   * download.
   */
  public void addTransfers(Collection<BaseTransferItem> items) {
    notifier.addAll(items);
  }

  /**
   * Rebuilds notification entries from every stored favorite, re-queuing downloads for entries
   * that are new or already finished or failed.
   */
  public void refreshTransfers() {
    notifier.refreshTransfers();
  }

  /**
   * Precondition: contents must not be empty, since the first key is read to build the shared
   * callback. All files share one callback counting to contents.size(), so the batch has one
   * notification.
   */
  public void uploadFiles(Map<String, Pair<File, String>> contents, String remoteDirectory, ContentValues versions) {
    // The callback takes a file's path; its notification opens that file's folder.
    TransferListener listener = createUploadCallback(
        new File(remoteDirectory, contents.keySet().iterator().next()).toString(), contents.size());
    for (Map.Entry<String, Pair<File, String>> c : contents.entrySet()) {
      Pair<File, String> value = c.getValue();
      File rootFile = new File(remoteDirectory, c.getKey());
      // A file with no entry in versions gets a null version.
      startUpload(listener, rootFile.toString(), (String) versions.get(c.getKey()), Uri.fromFile(value.first), value.second, null);
    }
  }

  /**
   * A single-file upload gets its own notification with a count of one.
   */
  public void uploadFile(String remotePath, String version, Uri localUri, String localPath, String content) {
    startUpload(createUploadCallback(remotePath, 1), remotePath, version, localUri, localPath, content);
  }

  /**
   * A new upload always replaces whatever runs for the path: an existing entry is finished with
   * NewerTransferException, without telling its download callbacks, before the new task is
   * attached.
   */
  protected void startUpload(TransferListener listener, String remotePath, String version, Uri localUri, String localPath, String content) {
    Set<PathListener> currentListeners;
    synchronized (lock) {
      QueueItem qItem = queueItems.get(normalize(remotePath));
      if (qItem != null) {
        logger.log(DEBUG, "canceling ongoing tasks for %s", remotePath);
        // finish clears the previous uploader and cancels tasks but keeps primary callbacks, so
        // once the new upload ends they get a fresh download of the path.
        qItem.finish(false, new NewerTransferException());
      } else {
        logger.log(DEBUG, "adding uploader %s", remotePath);
        qItem = new QueueItem(remotePath, listener, true);
        queueItems.put(normalize(remotePath), qItem);
      }
      FileUploadTask
          task =
          new FileUploadTask((HcpAnywhereApplication) getApplication(), cacheManager, remotePath, version, localUri, localPath, content,
              qItem.newUploadListener());
      // Must come after finish, because QueueItem.startUpload throws while an upload task or a
      // different upload callback is still attached.
      qItem.startUpload(task, listener);
      // The executor has one thread, so uploads run one at a time in the order submitted.
      uploadExecutor.submit(newUploadTask(task, qItem));
      currentListeners = copyListeners();
    }
    notifyListeners(remotePath, currentListeners);
  }

  /**
   * Path listeners are told each path that is enqueued for download or upload.
   */
  public void addListener(PathListener listener) {
    synchronized (lock) {
      listeners.add(listener);
    }
  }

  public void removeListener(PathListener listener) {
    synchronized (lock) {
      listeners.remove(listener);
    }
  }

  /**
   * Only attaches secondary callbacks to paths already in the queue; it never starts a transfer,
   * and removing a secondary callback later never cancels one.
   */
  public <T extends BaseTransferItem> void registerCallbacks(Collection<T> items, TransferListenerFactory<T> factory) {
    synchronized (lock) {
      for (T item : items) {
        QueueItem qItem = queueItems.get(normalize(item.getName()));
        if (qItem != null) {
          logger.log(DEBUG, "Callback registered for %s", qItem.getPath());
          qItem.addCallback(factory.createListener(item), false);
        }
      }
    }
  }

  /**
   * Uses the listener stored on each item; items without one, or whose path is no longer queued,
   * are skipped.
   */
  public <T extends BaseTransferItem> void detachCallbacks(Collection<T> items) {
    synchronized (lock) {
      for (T item : items) {
        TransferListener listener = item.getListener();
        if (listener != null) {
          QueueItem qItem = queueItems.get(normalize(item.getName()));
          if (qItem != null) {
            qItem.removeCallback(listener);
          }
        }
      }
    }
  }

  /**
   * Removing the last primary callback cancels the download inside removeCallback; the map entry
   * itself is dropped only when no primary callback and no uploader remain.
   */
  public <T extends BaseTransferItem> void cancelItems(Collection<T> items) {
    synchronized (lock) {
      for (T item : items) {
        TransferListener listener = item.getListener();
        if (listener != null) {
          QueueItem qItem = queueItems.get(normalize(item.getName()));
          logger.log(DEBUG, "cancel: found qItem %s for path %s", qItem, item.getName());
          if (logger.isLoggable(DEBUG)) logger.log(DEBUG, "cancel: found qItem " + qItem + " for item " + item.getName());
          if (qItem != null) {
            qItem.removeCallback(listener);
            if ((!qItem.hasCallbacks()) && (!qItem.hasUploader())) {
              if (logger.isLoggable(DEBUG)) logger.log(DEBUG, "cancel: removing qItem " + qItem + " for item " + item.getName());
              queueItems.remove(normalize(item.getName()));
            }
          }
        } else {
          logger.log(INFO, "cancel: did not find callback for %s", item.getName());
        }
      }
    }
  }

  /**
   * Unlike cancelItems, every callback is told of the cancel and the entry is removed even if an
   * upload was running.
   */
  public void cancelDownloads(Set<String> paths) {
    synchronized (lock) {
      for (String path : paths) {
        QueueItem qItem = queueItems.get(normalize(path));
        if (qItem != null) {
          qItem.finish(true, new CanceledTransferException("Canceled by user"));
          queueItems.remove(normalize(path));
        }
      }
    }
  }

  /**
   * Entries stay in queueItems; a caller that needs the map emptied, such as resetCache, clears it
   * afterwards.
   */
  public void finishAll(boolean notifyCallbacks, ApiException ex) {
    synchronized (lock) {
      for (QueueItem item : queueItems.values()) {
        item.finish(notifyCallbacks, ex);
      }
    }
  }

  /**
   * Lists pending uploads directly under the given folder as file entries. Example: with an upload
   * keyed "/a/b.txt", listing "/a" yields an entry named "b.txt" carrying the upload's version.
   */
  public List<Entry> listEntries(String path) {
    List<Entry> ret = new ArrayList<>();
    synchronized (lock) {
      String cleanedPath = normalize(path);

      for (Map.Entry<String, QueueItem> entry : queueItems.entrySet()) {
        String key = entry.getKey();
        QueueItem qItem = entry.getValue();
        if (qItem.hasUploader() && cleanedPath.equals(normalize(PathUtils.getParentPath(key)))) {
          String version = qItem.getVersion();
          try {
            ret.add(Entry.create(RestApiVersions.API_443, Entry.EntryType.FILE, null, null, PathUtils.getFileName(key), version, null, 0L, 0L, 0L, "",
                false, true, false, null, null, 0L, false, "", ""));
          } catch (ResourceJsonException ex) {
            throw new AndroidRuntimeException("Unexpected ResourceJsonException creating Entry", ex);
          }
        }
      }
    }
    return ret;
  }

  /**
   * Favorites with a cached file use that file's entry; others get a file entry named by the
   * remote path and carrying only the stored ids.
   */
  public List<Entry> listAllEntries() {
    List<Entry> ret = new LinkedList<>();
    for (CacheKey entry : cacheManager.listFavorites()) {
      CacheFile cacheFile = entry.getCacheFile();
      if (cacheFile != null) {
        ret.add(entry.getCacheFile().toEntry());
      } else {
        try {
          ret.add(Entry.create(RestApiVersions.API_443, Entry.EntryType.FILE, null, null, entry.getRemotePath(), null, null, 0L, 0L, 0L, "",
              false, true, false, null, null, 0L, false, entry.getUniqueId(), entry.getParentUniqueId()));
        } catch (ResourceJsonException ex) {
          throw new AndroidRuntimeException("Unexpected ResourceJsonException creating Entry", ex);
        }
      }
    }
    return ret;
  }

  public List<CacheKey> getFavorites() {
    return cacheManager.listFavorites();
  }

  public CacheFile getCachedFile(String path) {
    return cacheManager.findFile(path);
  }

  public long getMaxFileSize() {
    return cacheManager.getMaxFileSize();
  }

  public long getMaxCacheSize() {
    return cacheManager.getMaxCacheSize();
  }

  public long getSpaceUsed() {
    return cacheManager.getCurrentSize(true);
  }

  public long getFavoriteStorageUsed() {
    return cacheManager.getCurrentSize(false);
  }

  public void clearCache() {
    cacheManager.clearAll();
  }

  public List<CachedItem> drainUploadFailures() {
    return cacheManager.drainUploadFailures();
  }

  /**
   * Runs under the service lock so no request can queue a transfer between finishing all entries
   * and clearing the map. Java monitors are reentrant, so finishAll taking the lock again is
   * allowed.
   */
  public void resetCache() {
    synchronized (lock) {
      PrivatePreferences prefs = PrivatePreferences.getInstance(getApplicationContext());
      finishAll(true, new DeviceDeregisteredException(prefs.getRestApiVersion()));
      queueItems.clear();
      cacheManager.clearFavorites();
      cacheManager.clearAll();
      cacheManager.setMaxCacheSize(209715200L);
      cacheManager.setMaxFileSize(10485760L);
    }
    // Done after the lock is released; it also removes the shared favorites notification.
    notificationManager.cancelAll();
  }

  /**
   * Phase of a queue item; QueueItemListener.onStarted moves a QUEUED value to its matching
   * PROGRESS value.
   */
  public enum TransferState {
    UP_QUEUED, UP_PROGRESS, DOWN_QUEUED, DOWN_PROGRESS
  }

  /**
   * Binder for interacting with this service
   */
  public class LocalBinder extends Binder {
    public FileTransferService getService() {
      return FileTransferService.this;
    }
  }

  /**
   * Wraps a download task for downloadQueue: call runs the task and reports the result to the
   * owning queue item.
   */
  private class QueuedDownload implements Comparable, Callable {
    final FileDownloadTask task;
    final QueueItem item;

    @Override
    public Object call() {
      return execute();
    }

    @Override
    public int compareTo(Object another) {
      return compareItems((QueuedDownload) another);
    }

    QueuedDownload(FileDownloadTask tk, QueueItem it) {
      task = tk;
      item = it;
    }

    public CacheFile execute() {
      try {
        CacheFile result = null;
        Exception thrown = null;

        try {
          // Failures are captured rather than thrown so the queue item is removed and its
          // listeners told in every case.
          result = task.execute();
        } catch (Exception ex) {
          thrown = ex;
        }
        // The queue item is removed before listeners are told of the result, so a listener that
        // enqueues the same path again gets a new queue item rather than this finished one. A
        // newer item queued for the same path after a cancel stays.
        synchronized (lock) {
          logger.log(DEBUG, "Removing queueItem for %s", item.getPath());
          // The two-argument remove only drops the mapping if it still points to this item.
          queueItems.remove(normalize(item.getPath()), item);
        }
        if (thrown == null) {
          logger.log(DEBUG, "Download complete for %s", item.getPath());
          item.onDownloadComplete(result, task);
        } else {
          logger.log(ERROR, "Download failed for %s", thrown, item.getPath());
          item.onDownloadFailed(thrown, task);
        }
        return result;
      } catch (Throwable throwable) {
        // Any Throwable from the task or from listeners is logged and turned into a null result,
        // so it never leaves the download thread.
        logger.log(ERROR, "Unexpected Throwable in Download thread", throwable);
        return null;
      }
    }

    /**
     * Returns -1 when this item has a primary callback that is not a notification callback and the
     * other has none, 1 for the reverse, and 0 otherwise; so in a natural ordering downloads
     * someone is waiting for come before favorites-only downloads.
     */
    public int compareItems(QueuedDownload other) {
      boolean ourNotifyOnly = item.isNotificationOnly();
      boolean theirNotifyOnly = other.item.isNotificationOnly();

      if (ourNotifyOnly == theirNotifyOnly) {
        return 0;
      } else if (!ourNotifyOnly) {
        return -1;
      } else {
        return 1;
      }
    }
  }

  /**
   * Per-path transfer record. Every public method that reads or changes listener sets or tasks is
   * synchronized on the item, and it calls listeners while holding that monitor.
   */
  private class QueueItem {

    private final String path;
    private FileDownloadTask downloadTask;
    private FileUploadTask uploadTask;
    /**
     * Primary callbacks: they keep a download alive, and when the last one is removed the download
     * is canceled.
     */
    private Set<TransferListener> callbacks = new HashSet<>();
    /**
     * Secondary callbacks only observe; adding or removing them never starts or stops a transfer.
     */
    private Set<TransferListener> secondaryCallbacks = new HashSet<>();
    /**
     * Non-null exactly while an upload is owned by this item; hasUploader reads it, and it is
     * cleared on completion, failure or cancel.
     */
    private TransferListener uploadCallback;
    private QueueItemListener downloadListener;
    private QueueItemListener uploadListener;
    private TransferState state;
    /**
     * Bytes reported at the last forwarded progress event, used to thin progress updates; reset to
     * 0 after each upload ends so a following download starts fresh.
     */
    private long lastProgress = 0;
    private long totalSize = 0;
    private long transferredBytes = 0;

    public QueueItem(String path, TransferListener callback, boolean isUpload) {
      this.path = path;
      if (isUpload) {
        uploadCallback = callback;
        state = TransferState.UP_QUEUED;
      } else {
        callbacks.add(callback);
        state = TransferState.DOWN_QUEUED;
      }
    }

    public synchronized String getPath() {
      return path;
    }

    /**
     * Attaching a download puts every listener into the queued state through onDownloadQueued.
     */
    public synchronized void attachDownload(final FileDownloadTask task) {
      // Replacing downloadTask makes results from any earlier task fail the equals check in
      // onDownloadComplete and onDownloadFailed, so they are ignored.
      downloadTask = task;
      state = TransferState.DOWN_QUEUED;
      for (TransferListener listener : allCallbacks()) {
        listener.onDownloadQueued();
      }
    }

    public synchronized void startUpload(FileUploadTask uTask, TransferListener callback) {
      // Refuses a second upload while a task is attached, or while a different callback still owns
      // the upload; the same callback may start again.
      if (uploadTask != null || uploadCallback != null && !callback.equals(uploadCallback)) {
        throw new IllegalStateException("Attempted to start upload with existing upload. uploadTask: " + uploadTask + " uploader: " + uploadCallback);
      }

      uploadTask = uTask;
      uploadCallback = callback;
      state = TransferState.UP_QUEUED;
      for (TransferListener listener : allCallbacks()) {
        listener.onUploadQueued();
      }
    }

    /**
     * The new callback is brought up to date at once: it receives the events matching the current
     * state, including the size and last progress if a transfer is running.
     */
    public synchronized void addCallback(TransferListener callback, boolean isPrimary) {
      if (isPrimary) {
        callbacks.add(callback);
      } else {
        secondaryCallbacks.add(callback);
      }
      logger.log(DEBUG, "addCallback %s queueState: %s", path, state);
      switch (state) {
        case UP_QUEUED:
          callback.onUploadQueued();
          break;
        case UP_PROGRESS:
          callback.onUploadStarted(totalSize, transferredBytes);
          callback.onUploadProgress(lastProgress);
          break;
        case DOWN_QUEUED:
          callback.onDownloadQueued();
          break;
        case DOWN_PROGRESS:
          callback.onDownloadStarted(totalSize, transferredBytes);
          callback.onDownloadProgress(lastProgress);
          break;
      }
    }

    /**
     * Three cases: the upload owner cancels the upload; the last primary callback cancels the
     * download and notifies the secondary callbacks; anything else is dropped as a secondary
     * callback.
     */
    public synchronized void removeCallback(TransferListener callback) {
      if (callback.equals(uploadCallback)) {
        logger.log(DEBUG, "canceling upload for %s", path);
        failUpload(new CanceledTransferException());
        uploadCallback = null;
      } else if (callbacks.remove(callback) && callbacks.isEmpty()) {
        logger.log(DEBUG, "canceling download for %s", path);
        notifyError(new CanceledTransferException("Canceled by user"));
        releaseTasks();
      } else {
        logger.log(DEBUG, "removing listener for %s", path);
        secondaryCallbacks.remove(callback);
      }
    }

    /**
     * failUpload runs first and clears uploadCallback, so notifyError then also reaches secondary
     * callbacks. The download task and its listener are always canceled.
     */
    public synchronized void finish(boolean notifyCallbacks, ApiException ex) {
      if (hasUploader()) {
        failUpload(ex);
      }
      if (notifyCallbacks) {
        notifyError(ex);
      }
      releaseTasks();
    }

    /**
     * Canceling the previous listener makes progress reports from a superseded task silent, since
     * each QueueItemListener checks its cancelled flag.
     */
    public synchronized ProgressListener newDownloadListener() {
      if (downloadListener != null) {
        downloadListener.cancel();
      }
      downloadListener = new QueueItemListener();
      return downloadListener;
    }

    public synchronized ProgressListener newUploadListener() {
      if (uploadListener != null) {
        uploadListener.cancel();
      }
      uploadListener = new QueueItemListener();
      return uploadListener;
    }

    /**
     * Results from a task other than the current one are ignored. State must already be
     * DOWN_PROGRESS, which needs onStarted to have run.
     */
    public synchronized void onDownloadComplete(CacheFile result, FileDownloadTask task) {
      if (!task.equals(this.downloadTask)) {
        logger.log(INFO, "Ignoring download complete from canceled task");
        return;
      }

      // Completion is only valid after onStarted moved the state to DOWN_PROGRESS.
      if (!state.equals(TransferState.DOWN_PROGRESS)) {
        throw new IllegalStateException("Download complete reported when not in progress");
      }

      Uri localUri = Uri.fromFile(new File(result.getLocalPath()));
      Entry entryResource = result.toEntry();
      for (TransferListener listener : allCallbacks()) {
        listener.onComplete(localUri, entryResource);
      }
      // Primary callbacks are served and cleared; secondary callbacks stay attached.
      callbacks.clear();
      downloadTask = null;
    }

    /**
     * The upload owner is told first and released. If primary callbacks still wait and no download
     * exists, they are told a download is queued and the upload runner starts it; otherwise
     * everyone else is told the upload is complete.
     */
    public synchronized void onUploadComplete(CacheFile result, FileUploadTask task) {
      if (!task.equals(this.uploadTask)) {
        logger.log(INFO, "Ignoring upload complete from canceled task");
        return;
      }
      if (!state.equals(TransferState.UP_PROGRESS)) {
        throw new IllegalStateException("Upload complete reported when not in progress");
      }

      Uri localUri = Uri.fromFile(new File(result.getLocalPath()));
      Entry entryResource = result.toEntry();
      uploadCallback.onComplete(localUri, entryResource);
      uploadCallback = null;
      if (shouldStartDownload()) {
        for (TransferListener listener : allCallbacks()) {
          listener.onDownloadQueued();
        }
      } else {
        for (TransferListener listener : allCallbacks()) {
          listener.onComplete(localUri, entryResource);
        }
      }
      lastProgress = 0;
      uploadTask = null;
    }

    public synchronized void onDownloadFailed(Exception exception, FileDownloadTask task) {
      if (!task.equals(this.downloadTask)) {
        logger.log(INFO, "Ignoring download failed from canceled task");
        return;
      }
      logger.log(DEBUG, "notify download failed for %s queue State: %s", path, state);
      // Failure may come before onStarted ran, so a queued state is accepted here, unlike
      // completion.
      if (!state.equals(TransferState.DOWN_PROGRESS) && !state.equals(TransferState.DOWN_QUEUED)) {
        throw new IllegalStateException("Download failed reported when not in progress and not queued");
      }
      List<TransferListener> listeners = allCallbacks();

      if (!listeners.isEmpty()) {
        logger.log(DEBUG, "notify download failed for %s", path);
        for (TransferListener listener1 : listeners) {
          listener1.onError(exception);
        }
      } else {
        logger.log(DEBUG, "notify download failed for %s Found no callbacks", path);
      }
      // Only primary callbacks are cleared; state and secondary callbacks are left as they are.
      callbacks.clear();
    }

    public synchronized void onUploadFailed(Exception exception, FileUploadTask task) {
      if (!task.equals(this.uploadTask)) {
        logger.log(INFO, "Ignoring upload failed from canceled task");
        return;
      }
      logger.log(DEBUG, "notify upload failed for %s queue State: %s", path, state);
      if (!state.equals(TransferState.UP_PROGRESS) && !state.equals(TransferState.UP_QUEUED)) {
        throw new IllegalStateException("Upload failed reported when not in progress or queued");
      }
      logger.log(DEBUG, "notify upload failed for %s", path);

      // The owner gets the error with the local path so the batch notification can list the failed
      // file.
      uploadCallback.onErrorMessage(exception, task.getLocalPath());
      uploadCallback = null;
      // When a download will follow, waiting callbacks hear nothing about the upload error and
      // wait for the download instead.
      if (!shouldStartDownload()) {
        for (TransferListener listener : allCallbacks()) {
          listener.onError(exception);
        }
      }
      lastProgress = 0;
    }

    /**
     * True only when primary callbacks are waiting and no download task is attached, such as after
     * an upload replaced a running download.
     */
    public synchronized boolean shouldStartDownload() {
      return !callbacks.isEmpty() && downloadTask == null;
    }

    public synchronized boolean hasCallbacks() {
      return !callbacks.isEmpty();
    }

    /**
     * Also true when there are no primary callbacks at all, since the loop finds nothing to
     * reject.
     */
    public synchronized boolean isNotificationOnly() {
      for (TransferListener callback : callbacks) {
        if (!(callback instanceof TransferNotifier.NotificationCallback)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Snapshot in order primaries, secondaries, then the uploader, so listeners can be called
     * without touching the live sets.
     */
    private List<TransferListener> allCallbacks() {
      List<TransferListener> ret = new ArrayList<>(callbacks.size() + secondaryCallbacks.size() + 1);

      ret.addAll(callbacks);
      ret.addAll(secondaryCallbacks);
      if (hasUploader()) {
        ret.add(uploadCallback);
      }
      return ret;
    }

    /**
     * Secondary callbacks are skipped while an uploader exists, since the upload still owns the
     * path.
     */
    private void notifyError(ApiException ex) {
      for (TransferListener callback : callbacks) {
        callback.onError(ex);
      }

      if (!hasUploader()) {
        for (TransferListener callback : secondaryCallbacks) {
          callback.onError(ex);
        }
      }
    }

    /**
     * Only the download side is released; upload parts are released by failUpload.
     */
    private void releaseTasks() {
      if (downloadTask != null) {
        downloadTask.cancel();
        downloadTask = null;
      }
      if (downloadListener != null) {
        downloadListener.cancel();
        downloadListener = null;
      }
    }

    /**
     * Precondition: uploadCallback must be set; both callers check hasUploader or match the
     * callback against it first.
     */
    private void failUpload(Exception ex) {
      uploadCallback.onError(ex);
      uploadCallback = null;
      if (uploadTask != null) {
        uploadTask.cancel();
        uploadTask = null;
      }
      if (uploadListener != null) {
        uploadListener.cancel();
        uploadListener = null;
      }
    }

    public boolean hasUploader() {
      return uploadCallback != null;
    }

    /**
     * Null when no upload is owned or the upload task carries no version.
     */
    public String getVersion() {
      if (hasUploader()) {
        if (uploadTask.getVersion() != null) {
          return uploadTask.getVersion();
        }
      }
      return null;
    }

    /**
     * Progress sink handed to a single download or upload task; it forwards events to the item's
     * callbacks, using the item's current state to tell upload from download.
     */
    private class QueueItemListener implements ProgressListener {
      private boolean cancelled = false;

      /**
       * Fires once per task: a second call, or a call after the item moved past the queued state,
       * throws. Listeners receive the total size and the starting offset for resumed transfers.
       */
      @Override
      public void onStarted(long contentLength, long currentBytes) {
        synchronized (QueueItem.this) {
          if (cancelled) {
            return;
          }
          logger.log(INFO, "QueueItem(%s).begin called in state %s", path, state);
          switch (state) {
            case UP_QUEUED:
              state = TransferState.UP_PROGRESS;
              break;
            case DOWN_QUEUED:
              state = TransferState.DOWN_PROGRESS;
              break;
            default:
              throw new IllegalStateException("Cannot begin while not queued. Current State: " + state);
          }
          // Kept so callbacks added later through addCallback can be replayed the start values.
          totalSize = contentLength;
          transferredBytes = currentBytes;
          for (TransferListener callback : allCallbacks()) {
            switch (state) {
              case UP_PROGRESS:
                callback.onUploadStarted(totalSize, currentBytes);
                break;
              case DOWN_PROGRESS:
                callback.onDownloadStarted(totalSize, currentBytes);
                break;
            }
          }
        }
      }

      @Override
      public void onBytesWritten(long bytesWritten) {
        synchronized (QueueItem.this) {
          if (cancelled) {
            return;
          }
          logger.log(VERBOSE, "QueueItem(%s).setProgress(%d) called in state %s", path, bytesWritten, state);
          // Forwards only steps of at least one percent of the total. Example: with totalSize
          // 1,000,000, after lastProgress 0 a report of 5,000 is dropped and 12,000 is sent; if
          // totalSize is under 100 every report is sent.
          if (bytesWritten - lastProgress < totalSize / 100) {
            return;
          }
          for (TransferListener callback : allCallbacks()) {
            switch (state) {
              case UP_PROGRESS:
                callback.onUploadProgress(bytesWritten);
                break;
              case DOWN_PROGRESS:
                callback.onDownloadProgress(bytesWritten);
                break;
              default:
                throw new IllegalStateException("setProgress called with illegal state: " + state);
            }
          }
          lastProgress = bytesWritten;
        }
      }

      @Override
      public boolean shouldKeepLocalCopy() {
        // Keeps a local copy when the item still has primary callbacks, when the path is kept
        // offline, or when no queue item has primary callbacks; the result is read without taking
        // the QueueItem or service lock.
        return hasCallbacks() || cacheManager.hasFavorite(path) || !hasActiveUploads();
      }

      /**
       * Only sets the flag; the running task is not stopped by it, only its reports are discarded.
       */
      public void cancel() {
        synchronized (QueueItem.this) {
          cancelled = true;
        }
      }
    }
  }

  /**
   * Called outside the service lock, with a copied set.
   */
  private static void notifyListeners(String path, Set<PathListener> listeners) {
    for (PathListener listener : listeners) {
      listener.onPathResolved(path);
    }
  }

  private QueuedDownload newDownloadTask(FileDownloadTask task, QueueItem qItem) {
    return new QueuedDownload(task, qItem);
  }

  /**
   * Upload counterpart of QueuedDownload: runs the upload, reports it to the item, then decides
   * under the service lock whether the item follows on with a download or leaves the map.
   */
  private Callable<CacheFile> newUploadTask(final FileUploadTask task, final QueueItem item) {
    return new Callable<CacheFile>() {

      @Override
      public CacheFile call() {
        return execute();
      }

      public CacheFile execute() {
        try {
          CacheFile result = null;
          Exception thrown = null;

          try {
            result = task.upload();
          } catch (Exception ex) {
            thrown = ex;
            logger.log(ERROR, "Failure to upload", thrown);
          }
          // The item's own checks ignore the report if this task was replaced by a newer upload
          // meanwhile.
          if (thrown == null) {
            item.onUploadComplete(result, task);
          } else {
            item.onUploadFailed(thrown, task);
          }
          // Runs after the upload listeners fired. If download callbacks are still waiting and no
          // download task exists, the file is downloaded into the cache (after a failed upload, the
          // server's copy); otherwise the item is dropped once no uploader remains.
          synchronized (lock) {
            if (item.shouldStartDownload()) {
              logger.log(DEBUG, "Starting download after upload for %s", item.getPath());
              FileDownloadTask
                  dTask =
                  new FileDownloadTask((HcpAnywhereApplication) getApplication(), cacheManager, item.getPath(),
                      result == null ? null : result.getUniqueId(), result == null ? null : result.getParentUniqueId(),
                      item.newDownloadListener(), null);
              item.attachDownload(dTask);
              downloadQueue.enqueue(newDownloadTask(dTask, item));
            } else if (!item.hasUploader()) {
              logger.log(DEBUG, "Removing queueItem for %s", item.getPath());
              queueItems.remove(normalize(item.getPath()), item);
            }
          }
          return result;
        } catch (Throwable throwable) {
          logger.log(ERROR, "Unexpected Throwable in Upload thread", throwable);
          return null;
        }
      }
    };
  }

  /**
   * Returns true when any queued item has primary callbacks, checked under the service lock.
   */
  private boolean hasActiveUploads() {
    synchronized (lock) {
      for (QueueItem item : queueItems.values()) {
        if (item.hasCallbacks()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Built with a bound of 1; downloads reach it from enqueueDownload and from the upload runner.
   */
  private BoundedQueue<QueuedDownload, CacheFile> downloadQueue = new BoundedQueue<>(1);
  /**
   * A single thread, so uploads are serialized.
   */
  private ExecutorService uploadExecutor = Executors.newFixedThreadPool(1);

  /**
   * Keyed by normalized path; every read and write of the map happens under lock.
   */
  private final Map<String, QueueItem> queueItems = Maps.newHashMap();

  private final Set<PathListener> listeners = Sets.newHashSet();
  private final Object lock = new Object();
  /**
   * Copied so listeners can be called after the lock is released.
   */
  private Set<PathListener> copyListeners() {
    return new HashSet<>(listeners);
  }

  private int nextNotificationId() {
    return nextNotificationId.getAndIncrement();
  }

  private enum NotificationType {
    NOTIFICATION_PROGRESS, NOTIFICATION_COMPLETE
  }

  /**
   * Notification id to kind, filled only while the app's notifications are enabled and read under
   * the service lock.
   */
  private final Map<Integer, NotificationType> notifications = Maps.newHashMap();
  private NotificationType getNotificationType(int notificationId) {
    synchronized (lock) {
      return notifications.get(notificationId);
    }
  }

  private void putNotificationType(int notificationId, NotificationType notificationType) {
    synchronized (lock) {
      if (areNotificationsEnabled()) {
        notifications.put(notificationId, notificationType);
      }
    }
  }

  /**
   * A dismissed notification always loses its record; a click does only when the record says the
   * notification is complete.
   */
  public void onNotificationAction(int notificationId, String actionType) {
    synchronized (lock) {
      if ((actionType.equals("delete")) ||
          (actionType.equals("click") && getNotificationType(notificationId) == NotificationType.NOTIFICATION_COMPLETE)) {
        notifications.remove(notificationId);
      }
    }
  }

  private boolean areNotificationsEnabled() {
    return NotificationManagerCompat.from(this).areNotificationsEnabled();
  }

  /**
   * The request code is the notification id, so each notification gets its own pending intent; the
   * click and delete intents differ in action, so they also stay apart.
   */
  private PendingIntent createPendingIntent(Context context, int notificationId, String currentDirectory, String actionName) {
    Intent intent = new Intent(context, NotificationReceiver.class);

    intent.putExtra("notification_id", notificationId);
    intent.setAction(actionName);

    // Dont set the current directory for "root"
    if (!currentDirectory.equals("/")) {
      logger.log(DEBUG, "Notification %d parentDirectory: %s", notificationId, currentDirectory);
      intent.putExtra("currentDirectory", currentDirectory);
      // Putting the folder in the data makes intents for different folders distinct for
      // PendingIntent matching, not just their extras.
      intent.setData(Uri.parse("file://" + currentDirectory));
    }
    return PendingIntent.getBroadcast(context, notificationId, intent, 0);
  }

  /**
   * Builds the listener that owns a batch of uploads and its ongoing notification, which counts
   * finished files against fileCount.
   */
  private TransferListener createUploadCallback(String remotePath, int fileCount) {
    final Context context = getApplicationContext();
    final int notificationId = nextNotificationId();

    String currentDirectory = PathUtils.getParentPath(remotePath);

    logger.log(DEBUG, "Notification %d created for %s", notificationId, remotePath);
    final Notification.Builder
        builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "file_transfer_channel_id") : new Notification.Builder(context);
    builder
        .setOngoing(true)
        .setContentTitle(context.getString(R.string.uploadNotification_fileUploadingText))
        .setTicker(context.getString(R.string.uploadNotification_fileUploadingText))
        .setSmallIcon(R.drawable.ic_notification)
        .setProgress(fileCount, 0, false)
        .setContentIntent(createPendingIntent(context, notificationId, currentDirectory, "click"))
        .setDeleteIntent(createPendingIntent(context, notificationId, currentDirectory, "delete"));
    // Records the notification as in progress before any upload can report.
    putNotificationType(notificationId, NotificationType.NOTIFICATION_PROGRESS);
    return new TransferListener() {
      final int total;
      int successCount = 0;
      int failureCount = 0;
      int conflictCount = 0;
      private final List<Pair<String, String>> failedPaths = new ArrayList<>();
      private long lastBytes = 0;

      // Once successes, failures and conflicts reach the total, the notification becomes
      // dismissable and shows the summary; before that it shows a count. Example: with 3 files
      // after 2 successes it reads "2/3".
      void updateProgress() {
        int totalUploaded = successCount + failureCount + conflictCount;
        logger.log(DEBUG, "onProgressUpdate: totalUploaded = " + totalUploaded + ", success = " + successCount + ", failure = " + failureCount + ", conflict = " + conflictCount);
        if (totalUploaded == total) {
          // Failed files are saved to the cache, and the finished notification opens the
          // failed-uploads screen instead of the folder.
          if (!failedPaths.isEmpty()) {
            cacheManager.addUploadFailures(failedPaths);
            Intent intent = new Intent(context, FailedUploadsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, 0));
          }

          builder.setOngoing(false);
          builder.setAutoCancel(true);
          builder.setProgress(0, 0, false);
          builder.setContentTitle(context.getString(R.string.uploadNotification_fileUploadedText));
          builder.setContentText(buildSummaryText(successCount, failureCount, conflictCount));
        } else {
          builder.setProgress(total, totalUploaded, false);
          builder.setContentText(totalUploaded + "/" + total + " " + context.getString(R.string.files));
        }
        notificationManager.notify(notificationId, builder.build());
      }

      {
        // Instance initializer needed because total is final in an anonymous class with no
        // constructor.
        this.total = fileCount;
      }

      @Override
      public void onUploadQueued() {
      }

      @Override
      public void onUploadStarted(long total, long currentBytes) {
      }

      @Override
      public void onUploadProgress(long size) {
      }

      // This listener only owns uploads; the queue item clears it before any download events for
      // the path are sent.
      @Override
      public void onDownloadStarted(long totalBytes, long currentBytes) {
        throw new AndroidRuntimeException("No download allowed here");
      }

      @Override
      public void onDownloadQueued() {
        throw new AndroidRuntimeException("No download allowed here");
      }

      @Override
      public void onDownloadProgress(long currentBytes) {
        throw new AndroidRuntimeException("No download allowed here");
      }

      @Override
      public void onComplete(Uri localUri, Entry entryResource) {
        logger.log(DEBUG, "Notification %d complete", notificationId);
        // Conflicts are counted apart from successes and shown as their own figure in the summary.
        if (entryResource.isConflict()) {
          conflictCount++;
        } else {
          successCount++;
        }
        updateProgress();
      }

      // Only logs: failures are counted in onErrorMessage, which onUploadFailed calls with the
      // file's local path.
      @Override
      public void onError(Exception ex) {
        logger.log(INFO, "reason: " + ex.getLocalizedMessage());
      }

      @Override
      public void onErrorMessage(Exception ex, String path) {
        logger.log(INFO, "failed path: " + path + ", reason: " + ex.getLocalizedMessage());
        failedPaths.add(new Pair<>(path, ErrorDialogs.getErrorMessage(context, ex)));
        failureCount++;
        updateProgress();
      }

    };
  }

  /**
   * Three bold labels each followed by a count, for example "label: 2 label: 1 label: 0".
   */
  private SpannableStringBuilder buildSummaryText(int successCount, int failureCount, int conflictCount) {
    return new SpannableStringBuilder()
        .append(getApplicationContext().getString(R.string.uploadNotification_folderUploadingCompleteText), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        .append(": ").append(String.valueOf(successCount)).append(" ")
        .append(getApplicationContext().getString(R.string.uploadNotification_folderUploadingFailedText), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        .append(": ").append(String.valueOf(failureCount)).append(" ")
        .append(getApplicationContext().getString(R.string.uploadNotification_folderUploadingConflictText), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        .append(": ").append(String.valueOf(conflictCount));
  }

  /**
   * An inner class for managing notifications related to the FileTransferService
   */
  private class TransferNotifier {
    /**
     * One id for the whole favorites notification, taken once at construction.
     */
    private int notificationId;
    /**
     * Tracked favorites by key; emptied each time showSummary runs.
     */
    private HashMap<String, TransferItem> transfers;
    private Context context;
    private Notification.Builder builder;
    /**
     * First error message of the current round; a different later error replaces it with a marker
     * that showSummary hides. Reset to null when no failed entry remains.
     */
    private String lastMessage;
    /**
     * Bytes reported by the current upload and download; added to finished bytes for the
     * percentage.
     */
    private long uploadProgress;
    private long downloadProgress;

    public TransferNotifier() {
      transfers = new HashMap<>();
      context = getApplicationContext();
      notificationId = nextNotificationId();
      putNotificationType(notificationId, NotificationType.NOTIFICATION_PROGRESS);
    }

    /**
     * Both intents use the notifier's one id and differ only in their action.
     */
    private PendingIntent createIntent(String actionName) {
      Intent intent = new Intent(context, NotificationReceiver.class);

      intent.putExtra("notification_id", notificationId);
      intent.setAction(actionName);
      return PendingIntent.getBroadcast(context, notificationId, intent, 0);
    }

    /**
     * Favorites are written to the cache for every item, even ones already tracked; only untracked
     * ones are registered for download, after the notifier lock is released.
     */
    protected void addAll(Collection<BaseTransferItem> items) {
      List<TransferItem> added = new ArrayList<>();
      synchronized (this) {
        for (BaseTransferItem item : items) {
          TransferItem notificationItem = new TransferItem();
          notificationItem.setName(item.getName());
          notificationItem.setSize(item.getSize());
          notificationItem.setUniqueId(item.getUniqueId());
          notificationItem.setParentId(item.getParentId());
          cacheManager.addFavorite(item.getName(), item.getUniqueId(), item.getParentId());
          if (!transfers.containsKey(notificationItem.getKey())) {
            updateTransfer(notificationItem, added);
          }
        }
      }
      registerAdded(added);
    }

    /**
     * Caller must hold the notifier lock (it re-enters it). Queued entries just take the new size;
     * finished or failed entries are replaced and registered again; entries in progress are left
     * alone.
     */
    protected void updateTransfer(TransferItem notificationItem, List<TransferItem> added) {
      synchronized (this) {
        TransferItem existingItem = transfers.get(notificationItem.getKey());
        if (existingItem == null) {
          addTransfer(notificationItem, added);
        } else {
          TransferItem.TransferState oldState = existingItem.getState();
          switch (oldState) {
            case DOWN_QUEUED:
            case UP_QUEUED:
              existingItem.setSize(notificationItem.getSize());
              break;
            case FAILED:
            case COMPLETE:
              transfers.remove(notificationItem.getName());
              addTransfer(notificationItem, added);
              break;
          }
        }

        // Once no entry is failed, the stored error message is dropped so a new round starts
        // without it.
        boolean failed = false;
        for (TransferItem transfer : transfers.values()) {
          if (transfer.getState() == TransferItem.TransferState.FAILED) {
            failed = true;
            break;
          }
        }
        if (!failed) {
          lastMessage = null;
        }
      }
    }

    /**
     * Favorites without a cached file get size 0, so they add nothing to the byte total.
     */
    protected void refreshTransfers() {
      List<TransferItem> added = new ArrayList<>();
      synchronized (this) {
        List<CacheKey> entries = getFavorites();
        if (!entries.isEmpty()) {
          for (CacheKey entry : entries) {
            TransferItem notificationItem = new TransferItem();
            notificationItem.setName(entry.getRemotePath());
            notificationItem.setUniqueId(entry.getUniqueId());
            notificationItem.setParentId(entry.getParentUniqueId());
            CacheFile cacheFile = entry.getCacheFile();
            if (cacheFile != null) {
              notificationItem.setSize(cacheFile.getSize());
            } else {
              notificationItem.setSize(0L);
            }
            updateTransfer(notificationItem, added);
          }
        }
      }
      registerAdded(added);
    }

    /**
     * Adds to the list for registration after the notifier lock is released; the notification is
     * refreshed with no extra message.
     */
    private void addTransfer(TransferItem notificationItem, List<TransferItem> added) {
      transfers.put(notificationItem.getKey(), notificationItem);
      updateNotification("");
      added.add(notificationItem);
    }

    /**
     * Registers outside this notifier's lock: enqueueing takes the service lock and a queue item's
     * lock, which transfer threads hold while they wait for this notifier.
     */
    private void registerAdded(List<TransferItem> added) {
      for (TransferItem notificationItem : added) {
        registerCallback(notificationItem);
      }
    }

    protected void removeTransfers(Set<String> names) {
      List<TransferItem> removedItems = new ArrayList<>();
      synchronized (this) {
        for (String name : names) {
          cacheManager.removeFavorite(name);
          // Only entries found here are canceled; the favorite is removed from the cache either
          // way.
          TransferItem removed = transfers.remove(normalize(name));
          if (removed != null) {
            removedItems.add(removed);
            updateNotification("");
          }
        }
      }
      // Cancelled outside this notifier's lock, which a download thread waits for while it holds
      // its queue item's lock.
      cancelItems(removedItems);
    }

    /**
     * Uses the notifier lock so the id update does not interleave with addAll writing favorites.
     */
    protected CacheKey updateFavoriteUniqueId(String remotePath, String uniqueId, String parentUniqueId) {
      synchronized (this) {
        return cacheManager.updateFavoriteUniqueId(remotePath, uniqueId, parentUniqueId);
      }
    }

    /**
     * manages a notification related to file transfers
     */
    private class NotificationCallback implements TransferListener {
      /**
       * Listener for one favorite; each event updates that entry's state and redraws the shared
       * notification under the notifier lock.
       */
      final TransferItem item;

      NotificationCallback(TransferItem notificationItem) {
        this.item = notificationItem;
      }

      @Override
      public void onUploadQueued() {
        synchronized (TransferNotifier.this) {
          item.setState(TransferItem.TransferState.UP_QUEUED);
          updateNotification(context.getString(R.string.downloadNotification_queuedInfo));
        }
      }

      /**
       * The upload progress counter starts again at 0 for each started upload.
       */
      @Override
      public void onUploadStarted(long total, long currentBytes) {
        synchronized (TransferNotifier.this) {
          item.setState(TransferItem.TransferState.UP_PROGRESS);
          item.setSize(total);
          uploadProgress = 0;
          updateNotification(context.getString(R.string.downloadNotification_downloadingInfo));
        }
      }

      @Override
      public void onUploadProgress(long totalBytes) {
        synchronized (TransferNotifier.this) {
          uploadProgress = totalBytes;
          item.setState(TransferItem.TransferState.UP_PROGRESS);
          updateNotification(context.getString(R.string.downloadNotification_downloadingInfo));
        }
      }

      @Override
      public void onDownloadStarted(long totalBytes, long currentBytes) {
        synchronized (TransferNotifier.this) {
          item.setState(TransferItem.TransferState.DOWN_PROGRESS);
          item.setSize(totalBytes);
          downloadProgress = 0;
          updateNotification(context.getString(R.string.downloadNotification_downloadingInfo));
        }
      }

      @Override
      public void onDownloadQueued() {
        synchronized (TransferNotifier.this) {
          item.setState(TransferItem.TransferState.DOWN_QUEUED);
          updateNotification(context.getString(R.string.downloadNotification_queuedInfo));
        }
      }

      @Override
      public void onDownloadProgress(long currentBytes) {
        synchronized (TransferNotifier.this) {
          downloadProgress = currentBytes;
          item.setState(TransferItem.TransferState.DOWN_PROGRESS);
          updateNotification(context.getString(R.string.downloadNotification_downloadingInfo));
        }
      }

      /**
       * Resets the progress counter of the direction that was running; anything not in download
       * progress counts as upload.
       */
      @Override
      public void onComplete(Uri localUri, Entry entryResource) {
        synchronized (TransferNotifier.this) {
          if (item.getState().equals(TransferItem.TransferState.DOWN_PROGRESS)) {
            downloadProgress = 0;
          } else {
            uploadProgress = 0;
          }
          item.setState(TransferItem.TransferState.COMPLETE);
          updateNotification("");
        }
      }

      @Override
      public void onError(Exception ex) {
        synchronized (TransferNotifier.this) {
          if (item.getState().equals(TransferItem.TransferState.DOWN_PROGRESS)) {
            downloadProgress = 0;
          } else {
            uploadProgress = 0;
          }
          item.setState(TransferItem.TransferState.FAILED);
          String errorMessage;
          // Files that cannot be reached are also dropped from favorites.
          if (ex instanceof UnauthorizedException || ex instanceof NotFoundException) {
            cacheManager.removeFavorite(item.getName());
            errorMessage = getString(R.string.downloadNotification_fileNotFound);
          } else if (ex instanceof ContentBlacklistedException) {
            errorMessage = getString(R.string.content_blacklist_one_extension, org.apache.commons.io.FilenameUtils.getExtension(item.getName()));
          } else {
            errorMessage = ErrorDialogs.getErrorMessage(context, ex);
          }

          logger.log(DEBUG, "transfer failed. Old message: %s new message: %s", lastMessage, errorMessage);
          // Example: two failures with the same message keep it; a third with a different message
          // sets the marker, and the summary then shows no message.
          if (lastMessage == null) {
            lastMessage = errorMessage;
          } else if (!lastMessage.equals(errorMessage)) {
            lastMessage = "impossible message";
          }
          updateNotification("");
        }
      }

      /**
       * Left empty: favorites report failures through onError.
       */
      @Override
      public void onErrorMessage(Exception ex, String path) {
      }
    }

    /**
     * The factory also stores the listener on the item, which removeTransfers later passes to
     * cancelItems.
     */
    private void registerCallback(TransferItem notificationItem) {
      enqueueDownload(notificationItem, new TransferListenerFactory<TransferItem>() {
        @Override
        public TransferListener createListener(TransferItem item) {
          TransferListener listener = new NotificationCallback(item);
          item.setListener(listener);
          return listener;
        }
      }, null);
    }

    /**
     * Caller must hold the notifier lock. The builder is created lazily and discarded by
     * showSummary when nothing failed.
     */
    private void updateNotification(String message) {
      if (builder == null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder = new Notification.Builder(context, "file_transfer_channel_id");
        } else {
          builder = new Notification.Builder(context);
        }
        builder.setOngoing(true).setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(createIntent("add_favorite"))
            .setDeleteIntent(createIntent("delete_favorite"));
      }

      long totalBytes = 0;
      long completedBytes = 0;
      int total = 0;
      int failures = 0;
      int completed = 0;

      for (TransferItem transfer : transfers.values()) {
        ++total;
        totalBytes += transfer.getSize();

        if (transfer.getState() == TransferItem.TransferState.COMPLETE) {
          ++completed;
          completedBytes += transfer.getSize();
        } else if (transfer.getState() == TransferItem.TransferState.FAILED) {
          ++failures;
          // Failed files count as done bytes so the bar still reaches the end.
          completedBytes += transfer.getSize();
        }
      }

      if (failures > 0) {
        builder.setSmallIcon(R.drawable.ic_notification_error);
      }

      // Also true with no entries at all, so removing the last one leads to showSummary and the
      // notification is canceled.
      if (total == completed + failures) {
        showSummary(total, completed, failures);
      } else {
        builder.setOngoing(true);
        builder.setContentTitle(context.getString(R.string.downloadNotification_title, completed, total, failures));
        builder.setContentText(context.getString(R.string.downloadNotification_downloadingText));
        builder.setContentInfo(message);
        // Computed in long before the int cast. Example: 1000 total bytes, 400 done and 100 in
        // progress gives 50 percent.
        int percentComplete = totalBytes > 0 ? (int) ((completedBytes + uploadProgress + downloadProgress) * 100 / totalBytes) : 0;
        builder.setProgress(100, percentComplete, false);
        notificationManager.notify(notificationId, builder.build());
      }
    }

    /**
     * Clearing transfers starts a new round, so the next added favorite counts from zero.
     */
    private void showSummary(int total, int completed, int failures) {
      transfers.clear();

      // Without failures the notification is removed; the builder is dropped so the next one is
      // built fresh.
      if (failures <= 0) {
        notificationManager.cancel(notificationId);
        builder = null;
      } else {
        builder.setContentTitle(context.getString(R.string.downloadNotification_completeTitle, completed, failures));

        if (completed > 0 && failures > 0) {
          builder.setContentText(context.getString(R.string.downloadNotification_incompleteText));
        } else if (failures == total) {
          builder.setContentText(context.getString(R.string.downloadNotification_failedText));
        }

        // The marker from onError means the errors differed, so no single message is shown.
        if (!"impossible message".equals(lastMessage)) {
          builder.setContentInfo(lastMessage);
        } else {
          builder.setContentInfo("");
        }
        builder.setProgress(0, 0, false);

        builder.setOngoing(false);
        builder.setAutoCancel(true);

        // Update notification
        notificationManager.notify(notificationId, builder.build());
      }
    }
  }
}
