package com.appyet.manager;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * The media side of the lists: the player bar that makes room while a list scrolls, and the
 * feed items' media downloads (their download id is the feed item's id).
 */
public class PlayerManager {
    private static final int STOP_REASON_PAUSED = 1;

    public boolean barVisible = true;

    public void hideBar() {
        barVisible = false;
    }

    public void showBar() {
        barVisible = true;
    }

    public void pauseDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(feedItem.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(feedItem.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(feedItem.getFeedItemId().toString());
    }
}
