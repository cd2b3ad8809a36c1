/*
 * Builds one DownloadManager on a SimpleCache in the cache directory's downloads folder. An
 * ExoDatabaseProvider backs both the cache and the download index. One DownloadTracker listens to
 * the manager. init must be called before getSingle, which returns null until then.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's media download manager: downloads go into the app's cache, one tracker follows them. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(ApplicationContext context) {
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays until it is removed.
        SimpleCache cache = new SimpleCache(new File(context.getCacheDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Media is fetched over HTTP, with two threads running downloads.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // The tracker is created before resumeDownloads, so its listener is already registered
        // when downloads restart and report their changes.
        downloadTracker = new DownloadTracker(context, downloadManager);
        downloadManager.resumeDownloads();
    }

    /** Sets the manager up at the application's start. */
    public static void init(ApplicationContext context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
