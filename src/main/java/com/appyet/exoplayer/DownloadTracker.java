/*
 * Keeps a map from media Uri to the last Download the manager reported for it. The map is filled
 * from the download index at construction, and the manager's change and removal callbacks keep it
 * current. Each callback then sends a broadcast limited to this package. Lookups check the
 * manager's current downloads, which carry live progress, before they fall back to the map.
 */
package com.appyet.exoplayer;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import app.util.ErrorLogger;

/**
 * Follows the download manager's downloads by media address and tells the app of each change
 * (a broadcast of appContext.downloadAction).
 */
public class DownloadTracker implements DownloadManager.Listener {
    private final ApplicationContext context;
    private final DownloadManager downloadManager;
    /**
     * Keyed by request.uri, so requests for the same address share one entry and the later report
     * replaces the earlier one.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(ApplicationContext context, DownloadManager downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        // Try-with-resources closes the cursor. A failure while reading is logged, and the tracker
        // keeps whatever entries it read before the failure.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext())
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** The download of the media, with its current progress; null when there is none. */
    public Download getDownload(String url) {
        if (url == null)
            return null;
        Uri uri = Uri.parse(url);
        // A linear scan of the manager's current downloads; a match here returns before the map is
        // consulted.
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.uri.equals(uri))
                return download;
        }
        // Otherwise the last reported state comes from the map; null when the address was never
        // seen.
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns a copy, so callers can iterate it while callbacks change the map.
        return new HashMap<>(downloads);
    }

    /** Queues the media's download; its request id is the given id (the feed item's). */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The id becomes the download id, which PlayerManager later passes to pause, resume and
        // remove. The title is stored in the request as UTF-8 bytes.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build();
        downloadManager.addDownload(request);
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
        notifyChange();
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
        notifyChange();
    }

    private void notifyChange() {
        // setPackage keeps the broadcast within this app's own receivers.
        context.sendBroadcast(new Intent(context.downloadAction).setPackage(context.getPackageName()));
    }
}
