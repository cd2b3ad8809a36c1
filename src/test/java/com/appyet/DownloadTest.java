/*
 * Tests podcast downloads against the stub web server through the app's download singleton.
 * podcast() opens media module 4 and refreshes it from the server. allowDownloads lifts the
 * requirements so queued downloads can run, and waitFor polls the tracker until an item reaches a
 * state. The tests check the row's label, the downloads module 5, the item-menu entries for each
 * download state, and that rows refresh their state only while the activity is resumed.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.leicester.news.football.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.feed.list.FeedItemListFragment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {
    /**
     * Each call gives a fresh activity with the items fetched from the stub feed; the refresh's
     * network work completes inside idle().
     */
    FeedItemListFragment podcast() throws Exception {
        AppTestSupport.startStubServers();
        start();
        FeedItemListFragment list = open("Media", 4);
        refresh(list);
        return list;
    }

    /** Lets the queued downloads run (the machine's network counts as unchecked here). */
    static void allowDownloads() {
        ExoDownLoadManger.getSingle().getDownloadManager().setRequirements(new Requirements(0));
    }

    static Download download(FeedItem item) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    /** Runs the app for up to 10 s until the item's download has the state. */
    static void waitFor(FeedItem item, int state) throws Exception {
        // -1 stands for no download record, so waitFor(item, -1) waits for the download's removal.
        // Each of at most 100 rounds takes 50 ms of real time and 100 ms of looper time.
        for (int i = 0; i < 100 && (download(item) == null ? -1 : download(item).state) != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Ends with idle() and one more second of looper time, so timed row updates reach the
        // views before assertions.
        AppTestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aDownloadedEpisodeShowsInItsRowAndInTheDownloadsUntilDeleted() throws Exception {
        FeedItemListFragment list = podcast();
        FeedItem episode = list.adapter.getItemAt(1);
        allowDownloads();
        choose(list, 1, "Download");
        waitFor(episode, Download.STATE_COMPLETED);
        // A completed download is expected to hold 61440 bytes, which is 60 × 1024.
        assertEquals(61440, download(episode).getBytesDownloaded());
        TextView state = list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_download);
        assertEquals("Downloaded", state.getText().toString());
        FeedItemListFragment downloads = open("Download", 5);
        assertEquals(Arrays.asList(episode.getTitle()), titles(downloads));
        choose(downloads, 1, "Delete download");
        // Deleting removes the download record, and the downloads list, which is the shown
        // fragment now, becomes empty.
        waitFor(episode, -1);
        assertTrue(titles(list()).isEmpty());
    }

    @Test
    public void theMenuOffersTheDownloadEntriesOfTheDownloadsState() throws Exception {
        FeedItemListFragment list = podcast();
        FeedItem episode = list.adapter.getItemAt(1);
        // Index of the first real item that has no enclosure link; its row has nothing to
        // download, so its menu must not offer Download.
        int live = list.adapter.getItems().indexOf(list.adapter.getItems().stream()
                .filter(item -> item != null && item.getEnclosureLink() == null).findFirst().get());
        assertFalse(menu(list, live).contains("Download"));
        assertTrue(menu(list, 1).containsAll(Arrays.asList("Download", "Played / unplayed")));
        choose(list, 1, "Download");
        // In QUEUED the menu must offer resume and delete, but neither pause nor a fresh download.
        waitFor(episode, Download.STATE_QUEUED);
        List<String> queued = menu(list, 1);
        assertTrue(queued.containsAll(Arrays.asList("Resume download", "Delete download")));
        assertFalse(queued.contains("Pause download") || queued.contains("Download"));
        // A pause through the player manager leaves the download in STOPPED, whose menu also has
        // no pause entry.
        activity.appContext.playerManager.pauseDownload(episode);
        waitFor(episode, Download.STATE_STOPPED);
        assertFalse(menu(list, 1).contains("Pause download"));
        allowDownloads();
        choose(list, 1, "Resume download");
        waitFor(episode, Download.STATE_COMPLETED);
        List<String> completed = menu(list, 1);
        assertTrue(completed.contains("Delete download"));
        assertFalse(completed.contains("Resume download") || completed.contains("Pause download"));
        // Turning podcast downloads off in the metadata removes the delete entry even for a
        // completed download.
        activity.appContext.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertFalse(menu(list, 1).contains("Delete download"));
    }

    @Test
    public void rowStatesFollowTheDownloadsOnlyWhileTheListIsShown() throws Exception {
        FeedItemListFragment list = podcast();
        FeedItem episode = list.adapter.getItemAt(1);
        // Two seconds of looper time let the timed state refresh run before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause();
        // Set while paused; three seconds later the value is unchanged, so no refresh ran during
        // the pause.
        episode.DownloadState = Download.STATE_DOWNLOADING;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Download.STATE_DOWNLOADING, episode.DownloadState);
        controller.resume();
        list.adapter.getItemAt(1).DownloadState = Download.STATE_DOWNLOADING;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the resume, the refresh overwrites the forced state within two seconds with -1,
        // the value for an item with no download.
        assertEquals(-1, list.adapter.getItemAt(1).DownloadState);
    }
}
