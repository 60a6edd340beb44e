/*
 * Runs a bound and started Android service that keeps an in-memory audio cache map and coordinates
 * three helper services: FileDownloader fetches files, AudioCacheSaver writes the map to a named
 * file, and AudioCacheLoader reads one back. Requests go out as explicit intents, and results come
 * back as broadcasts caught by three inner receivers. Those receivers update the shared cache,
 * loadedFile, savingFile, loadingFile and pendingFile fields and re-announce each outcome as an
 * AudioCache.broadcast.* action. The receivers are registered in onCreate and removed in
 * onDestroy, and switching cache files saves the current one before the next is loaded.
 */
package com.mivorio.dev245803.app672575;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app672575.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore by forwarding each store call to the wrapped cache map, and adds download,
 * delete and cache-file management on top.
 */
public class AudioCacheService extends Service
        implements CacheStore {

    /**
     * Name of the cache file whose contents are now in cache; it stays empty until a LOADED
     * broadcast arrives, and while it is empty requestCache loads directly without saving first.
     */
    private String loadedFile = "";
    /**
     * Cache file waiting to be loaded once the save of loadedFile reports back; an empty string
     * means nothing is waiting.
     */
    private String pendingFile = "";
    /**
     * Holds the file name of the save in flight, or an empty string; saveCache refuses to start a
     * second save with the same name, and the saver receiver ignores results whose FILENAME
     * differs.
     */
    private String savingFile;
    /**
     * Holds the file name of the load in flight, or an empty string; loadCache and the loader
     * receiver match against it in the same way.
     */
    private String loadingFile;
    private boolean saving;
    private boolean loading;
    /**
     * Outside observer that also receives every status change, after it has been broadcast.
     */
    private Listener listener;
    /**
     * The store that every call goes through; a LOADED broadcast replaces it with the map that was
     * read from file, and onDestroy sets it to null, after which the forwarding methods return
     * their empty defaults.
     */
    private CacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();

    /**
     * Like the other forwarding methods, this returns a neutral value (here an empty item) when
     * cache has been nulled by onDestroy, so late callers never touch a missing store.
     */
    @Override
    public final CacheItem getItem(String str) {
        return cache != null ? cache.getItem(str) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(Listener newListener) {
        listener = newListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheStatus cachestatus) {
        if (cache != null)
            cache.setStatusWithProgress(uri, progress, cachestatus);
    }

    @Override
    public final void setStatus(String uri, CacheStatus cachestatus) {
        if (cache != null)
            cache.setStatus(uri, cachestatus);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public final void setComplete(String uri, boolean complete) {
        if (cache != null)
            cache.setComplete(uri, complete);
    }

    /**
     * Returns true when the file is already usable or a download was handed to FileDownloader, and
     * false for an empty or null uri, a nulled cache, or no external storage. Example: a cached
     * uri whose file exists, with overwrite false, is marked READY and announced with
     * ALREADY_IN_CACHE without any download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        boolean started = false;
        if (cache != null && uri != null && uri.length() > 0) {
            File file;
            // A cache entry whose file has disappeared from disk falls through to the download
            // path below and is fetched again.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                file = new File(path);
                if (file.exists()) {
                    cache.setStatus(uri, CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.TO_PATH", path);
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // Without external storage nothing is queued, the status is left unchanged and the
            // method returns false.
            started = CachePreferences.isExternalStorageAvailable();
            if (started) {
                cache.setStatus(uri, CacheStatus.QUEUED);
                // The cache directory is created before the path is generated, so the downloader
                // can write into it.
                file = new File(cache.getCachePath());
                file.mkdirs();
                // A fresh path is generated and stored on the entry, then read back through
                // getFilePath, so TO_PATH carries the value the store will report later.
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev245803.app672575.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<String>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev245803.app672575.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
                started = true;
            }
        }
        return started;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty; it is used when no specific
     * message or uri is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev245803.app672575.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Re-announces a cache status change; the status travels as the enum constant's name, so
     * receivers must convert it back with CacheStatus.valueOf.
     */
    final void broadcastStatus(String s, CacheStatus cachestatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev245803.app672575.extra.STATUS", cachestatus.name());
        intent.putExtra("com.mivorio.dev245803.app672575.extra.FILE", s);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String s) {
        boolean result = false;
        if (cache != null)
            result = cache.contains(s);
        return result;
    }

    @Override
    public final boolean isCached(String s) {
        boolean result = false;
        if (cache != null)
            result = cache.isCached(s);
        return result;
    }

    @Override
    public final int getProgress(String s) {
        // -1 is the value reported for progress when there is no store to ask.
        int progress = -1;
        if (cache != null)
            progress = cache.getProgress(s);
        return progress;
    }

    @Override
    public final CacheStatus getStatus(String s) {
        CacheStatus cachestatus = CacheStatus.NONE;
        if (cache != null)
            cachestatus = cache.getStatus(s);
        return cachestatus;
    }

    @Override
    public final String getFilePath(String s) {
        String result = "";
        if (cache != null)
            result = cache.getFilePath(s);
        return result;
    }

    @Override
    public final String getSourceUri(String s) {
        String result = "";
        if (cache != null)
            result = cache.getSourceUri(s);
        return result;
    }

    @Override
    public final String generatePath(String s) {
        String result = "";
        if (cache != null)
            result = cache.generatePath(s);
        return result;
    }

    /**
     * Hands a copy of the map to AudioCacheSaver under the given file name. An empty name, a
     * nulled cache or a save already running under the same name does nothing.
     */
    final void saveCache(String s) {
        if (s != null && s.length() > 0 && cache != null && !s.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because every assignment to cache in this class stores an
            // AudioCacheMap; the map travels to the saver as an intent extra.
            AudioCacheMap audiocachemap = (AudioCacheMap)cache;
            intent.putExtra("com.mivorio.dev245803.app672575.extra.AUDIO_CACHE", audiocachemap);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", s);
            saving = true;
            savingFile = s;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file. The map is replaced only when the matching
     * LOADED broadcast arrives, so until then the old contents stay in use.
     */
    final void loadCache(String s) {
        if (s != null && s.length() > 0 && cache != null && !s.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", s);
            loading = true;
            loadingFile = s;
            startService(intent);
            // Loading the pending file directly means the wait is over, so it is cleared to keep
            // the saver receiver from loading it a second time.
            if (s.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Switches the service to another cache file. Example: with loadedFile "a.dat",
     * requestCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat"; the SAVED, CANCELLED or
     * ERROR broadcast for "a.dat" then calls loadCache("b.dat"), and LOADED makes "b.dat" the
     * loadedFile. Asking again for the file already loaded only clears pendingFile.
     */
    public final void requestCache(final String uri) {
        if (uri.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0)
                loadCache(uri);
            else
            if (!uri.equals(loadedFile)) {
                // The current cache is saved first; the requested one is loaded once saving ends.
                pendingFile = uri;
                saveCache(loadedFile);
            } else
                pendingFile = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING state sends a CANCEL action to FileDownloader, keyed by
     * FROM_URI; a QUEUED entry returns at once, and other states fall through without any action.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheStatus status = cache.getStatus(uri);
            if (status == CacheStatus.QUEUED)
                return;
            if (status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev245803.app672575.FileDownloader.action.CANCEL", null, getApplicationContext(), com.mivorio.dev245803.app672575.FileDownloader.class);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                startService(intent);
                return;
            }
        }
    }

    /**
     * Returns true once the uri is known to be cached and storage is available, before deletion
     * has finished. The real outcome arrives later as a DELETED or ERROR broadcast, and false
     * means none of the preconditions held.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePreferences.isExternalStorageAvailable() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs when FileDeleter reports back. On success the entry is marked
                    // incomplete and READY, so a later download with overwrite false will no
                    // longer take the cached shortcut, because isCached no longer holds for it.
                    FileDeleter filedeleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setComplete(uri, false);
                                cache.setStatus(uri, CacheStatus.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // The failure message is built from a string resource with the
                                // file path filled in, and is sent together with the uri.
                                String message = getString(R.string.unable_to_delete_file, new Object[] {
                                    path
                                });
                                Intent intent = new Intent();
                                intent.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    String as[] = new String[1];
                    as[0] = path;
                    filedeleter.execute(as);
                } else {
                    // A file that is already gone is treated as deleted, so the entry is reset
                    // straight away and no DELETED broadcast is sent.
                    cache.setComplete(uri, false);
                    cache.setStatus(uri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports that a save or load of the named cache file was cancelled; download cancellations
     * use the same action but carry FROM_URI instead.
     */
    final void broadcastCancelled(String s) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    /**
     * From Android 13 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; apps that target Android 14 must pass such a flag or
     * registration throws.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Each bind returns a new ServiceBinder around this service, so clients call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the store and its status listener, then registers the three result receivers; the
     * null checks keep a receiver from being created or registered twice.
     */
    @Override
    public void onCreate() {
        // The field initializer normally supplies a map already, so a new one is made only when
        // cache is null or the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Every status change is first broadcast as STATUS_CHANGE and then passed on to the
        // outside listener, if one is set.
        cache.setListener(new Listener() {

            @Override
            public final void onStatusChanged(String s, CacheStatus cachestatus) {
                broadcastStatus(s, cachestatus);
                if (listener != null)
                    listener.onStatusChanged(s, cachestatus);
            }

        });
        IntentFilter intentfilter;
        if (downloaderReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentfilter);
        }
        if (saverReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.SAVED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentfilter);
                // Registering the saver receiver starts it with no save in flight, so saveCache
                // will accept any file name.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.LOADED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentfilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Unregisters the receivers before clearing their state, so no late broadcast can touch a
     * nulled cache. Then it saves the loaded file one last time.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was just reset, so this save is not blocked by an earlier save of the same
        // name; it must run before cache is nulled, because saveCache does nothing without a
        // store. An empty loadedFile skips the save.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        // The listener is detached first, so the old map no longer calls back into this service.
        cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM fall through with no further work,
     * SAVE_CACHE and LOAD_CACHE default to a fixed file name, and DOWNLOAD and DELETE act on the
     * FROM_URI extra.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        String s = intent.getAction();
        if (!s.equals("com.mivorio.dev245803.app672575.AudioCache.action.START")) {
            if (s.equals("com.mivorio.dev245803.app672575.AudioCache.action.SAVE_CACHE")) {
                s = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // A missing or empty FILENAME falls back to the same default name used by
                // LOAD_CACHE, so the two actions pair up without extras.
                if (s == null || s.length() == 0)
                    s = "com.mivorio.dev245803.app672575_cache.dat";
                saveCache(s);
            } else
            if (s.equals("com.mivorio.dev245803.app672575.AudioCache.action.LOAD_CACHE")) {
                s = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                if (s == null || s.length() == 0)
                    s = "com.mivorio.dev245803.app672575_cache.dat";
                loadCache(s);
            } else
            if (!s.equals("com.mivorio.dev245803.app672575.AudioCache.action.SET_ITEM"))
                if (s.equals("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD")) {
                    s = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    download(s, overwrite, autoplay);
                } else
                if (s.equals("com.mivorio.dev245803.app672575.AudioCache.action.DELETE")) {
                    s = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                    deleteCachedFile(s);
                }
        }
        // START_NOT_STICKY
        return 2;
    }

    /**
     * Returning true asks Android to call onRebind for later binds, not onBind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Turns FileDownloader progress broadcasts into cache status updates and AudioCache
     * broadcasts. An action matches at most one branch, because the DOWNLOADING test stands apart
     * from the else-if chain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                // Broadcasts for uris that are not in the current map are ignored; this includes
                // entries lost when a load replaced the map during a download.
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.TO_PATH");
                    cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.TO_PATH");
                    // The entry is marked complete before its status becomes DOWNLOADED, so a
                    // listener reacting to the status change already sees isCached as true.
                    cache.setComplete(uri, true);
                    cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.TO_PATH", path);
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else
                if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                        cache.setStatus(uri, CacheStatus.CANCELLED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                        sendBroadcast(broadcast);
                    }
                } else
                    if ("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR".equals(action)) {
                        String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                            cache.setStatus(uri, CacheStatus.ERROR);
                            String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                            // With a message, the error is re-sent with the message and uri;
                            // without one, only the generic empty-FILE error goes out, although
                            // the status is set to ERROR in both cases.
                            if (message != null && message.length() > 0) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                broadcast.putExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE", message);
                                broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", uri);
                                sendBroadcast(broadcast);
                            } else
                                broadcastError();
                        }
                    }
        }

    }

    /**
     * Finishes a save started by saveCache. All three outcomes clear the in-flight name and then
     * load any pending file, so a failed or cancelled save still lets requestCache complete its
     * switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // A result for another file name (for example one from before a restart) is
                // ignored and leaves savingFile untouched.
                if (fileName != null && fileName.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    // loadCache itself clears pendingFile when the names match; clearing it again
                    // here covers the case where loadCache refused the request.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
                if ("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFile)) {
                        broadcastCancelled(fileName);
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else
                    if ("com.mivorio.dev245803.app672575.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                        if (fileName != null && fileName.equals(savingFile)) {
                            broadcastError();
                            saving = false;
                            savingFile = "";
                            if (pendingFile != null && pendingFile.length() > 0) {
                                loadCache(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
        }
    }

    /**
     * Finishes a load started by loadCache. Only a LOADED result changes which file and map are
     * current; CANCELLED and ERROR leave the previous map and loadedFile in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The map read from file replaces the current store whole, so entries added
                    // since the last save of the old file exist only if that save ran first, which
                    // is why requestCache saves before loading.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev245803.app672575.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile))
                        pendingFile = "";
                    // The status listener is attached to the newly received map, so its changes
                    // are broadcast and forwarded just like those of the map set up in onCreate.
                    cache.setListener(new Listener() {

                        @Override
                        public final void onStatusChanged(String uri, CacheStatus cachestatus) {
                            broadcastStatus(uri, cachestatus);
                            if (listener != null)
                                listener.onStatusChanged(uri, cachestatus);
                        }

                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev245803.app672575.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else
                if ("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                    // A cancelled load whose name matches is only announced and cleared;
                    // pendingFile is not touched here.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                        loading = false;
                        loadingFile = "";
                    }
                } else
                    if ("com.mivorio.dev245803.app672575.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                        if (fileName != null && fileName.equals(loadingFile)) {
                            broadcastError();
                            loading = false;
                            loadingFile = "";
                        }
                    }
        }

    }

}
