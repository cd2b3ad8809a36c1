/*
 * Robolectric tests that refresh a feed list, sync the All list, open Explore previews and run the
 * RSS, Atom and RDF fetchers against HTTP servers on the loopback address. Most tests call
 * AppTestSupport.startStubServers() and then start(), and read documents under FEEDS. The first
 * test instead calls start() and then serveFeedOne(), which needs the activity's database, and it
 * changes the served field between refreshes to alter what the next request returns. The
 * assertions check how many item titles the list shows, the fetch status, and item fields such as
 * links, dates and enclosure durations.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.fetch.parser.AtomFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFetcher;
import app.feed.fetch.parser.RssFetcher;
import app.feed.list.FeedItemListFragment;
import app.feed.list2.ExploreAdapter;

@RunWith(RobolectricTestRunner.class)
public class SyncPreviewTest extends AppTestSupport {
    /**
     * Base URL of the stub feed documents, on a fixed port, unlike the serveFeedOne server, which
     * binds port 0 so the system picks a free one.
     */
    static final String FEEDS = "http://127.0.0.1:18080/feeds/";
    /**
     * Body returned by the serveFeedOne server. It is read on every request, so assigning it
     * between refreshes changes the next response. It must be set before the first request, or
     * getBytes throws a NullPointerException in the handler.
     */
    String served;

    /**
     * Builds an RSS 2.0 document with one item per title, in argument order. Each link ends in the
     * title's hashCode, so equal titles get equal links. Calling it with no titles gives a channel
     * with no items.
     */
    static String rss(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles)
            items.append("<item><title>").append(title).append("</title><link>http://127.0.0.1/").append(title.hashCode()).append("</link></item>");
        return "<rss version=\"2.0\"><channel><title>Served</title>" + items + "</channel></rss>";
    }

    /** Feed 1 is read from a server in this test whose document the test sets. */
    void serveFeedOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            // Sends a fixed Content-Length equal to the body size; an empty body would give length
            // 0, which HttpServer treats as a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the Feed row with FeedId 1 at this server's /rss path; the handler is registered
        // on "/", so any path returns the same body.
        activity.appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE FeedId = 1",
                new Object[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/rss"});
    }

    @Test
    public void pullToRefreshStoresTheFeedsItemsOnceAndNewOnesOnTheNextRefresh() throws Exception {
        start();
        serveFeedOne();
        served = rss("Derby won", "Cup draw");
        FeedItemListFragment list = open("Feed", 1);
        refresh(list);
        assertTrue(titles(list).containsAll(Arrays.asList("Derby won", "Cup draw")));
        // The second refresh receives the same two items again, and the count must stay at 2, so
        // stored items are not added twice.
        refresh(list);
        assertEquals(2, titles(list).size());
        // One new title ahead of the two old ones, so after the next refresh the list holds 1 + 2
        // = 3 titles.
        served = rss("New signing", "Derby won", "Cup draw");
        refresh(list);
        assertEquals(3, titles(list).size());
        assertEquals(0, activity.appContext.getSyncStatus());
    }

    @Test
    public void refreshingTheAllListSyncsEveryFeedFromTheServer() throws Exception {
        AppTestSupport.startStubServers();
        start();
        activity.findViewById(com.leicester.news.football.R.id.bottom_bar_all).performClick();
        AppTestSupport.idle();
        refresh(list());
        // 25 titles in all: 8, 6 and 6 equal the rss.xml, atom.xml and rdf.xml counts checked in
        // the parser test, and 5 equals the number of podcast.xml episodes.
        assertEquals(8 + 6 + 6 + 5, titles(list()).size());
    }

    @Test
    public void theExploreListPreviewsRssAtomAndRdfFeedsAndNothingForAPage() throws Exception {
        AppTestSupport.startStubServers();
        start();
        activity.findViewById(com.leicester.news.football.R.id.bottom_bar_explore).performClick();
        ExploreAdapter explore = (ExploreAdapter) activity.homeRecycler.getAdapter();
        // Each pair holds an Explore title and the number of items its preview must show.
        Object[][] feeds = {{"City Football News", 8}, {"Transfer Watch", 6}, {"Fixtures and Results", 6}};
        for (Object[] feed : feeds) {
            // find() throws an AssertionError naming the title when nothing matches, so position
            // is never -1 here.
            int position = explore.getItems().indexOf(find(explore, (String) feed[0]));
            // Scrolling first lays out the row, because findViewHolderForAdapterPosition returns
            // null for a position that has no laid-out view.
            activity.homeRecycler.scrollToPosition(position);
            AppTestSupport.idle();
            activity.homeRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
            AppTestSupport.idle();
            assertEquals((String) feed[0], feed[1], titles(list()).size());
            assertEquals(feed[0], activity.getSupportActionBar().getTitle());
            // The next pass reads activity.homeRecycler again, so each preview is closed with a
            // back press first.
            activity.onBackPressed();
            AppTestSupport.idle();
        }
        // A Feed built here and never saved, whose link is an HTML page; the assertion expects its
        // preview to show no titles.
        Feed page = new Feed();
        page.setLink(FEEDS + "notafeed.html");
        activity.openPreview(page);
        AppTestSupport.idle();
        assertTrue(titles(list()).isEmpty());
    }

    /**
     * Matches on title and skips items whose feed is null, so an item without a feed that shares
     * the title is never returned; the first match in adapter order wins.
     */
    static app.feed.list.ExploreData.ExploreItem find(ExploreAdapter adapter, String title) {
        for (app.feed.list.ExploreData.ExploreItem item : adapter.getItems())
            if (title.equals(item.title) && item.feed != null)
                return item;
        throw new AssertionError(title);
    }

    /**
     * Fetches FEEDS + file with the parser chosen by index: 0 for RSS, 1 for Atom, and any other
     * value for RDF.
     */
    FetchResult fetch(String file, int parser) {
        Feed feed = new Feed();
        feed.setLink(FEEDS + file);
        switch (parser) {
            case 0: return new RssFetcher(activity.appContext).fetch(feed);
            case 1: return new AtomFetcher(activity.appContext).fetch(feed);
            default: return new RdfFetcher(activity.appContext).fetch(feed);
        }
    }

    @Test
    public void eachParserReadsItsOwnFormatAndFailsOnAnother() throws Exception {
        AppTestSupport.startStubServers();
        start();
        String[] files = {"rss.xml", "atom.xml", "rdf.xml"};
        int[] counts = {8, 6, 6};
        // Each parser reads its own file and must succeed with the expected count. It then reads
        // the next file in the cycle and must fail: RSS gets atom.xml, Atom gets rdf.xml, and RDF
        // gets rss.xml, since (2 + 1) % 3 = 0.
        for (int parser = 0; parser < 3; parser++) {
            FetchResult own = fetch(files[parser], parser);
            assertEquals(files[parser], FetchResult.Status.Success, own.getStatus());
            assertEquals(counts[parser], own.getFeed().getFeedItems().size());
            FeedItem first = own.getFeed().getFeedItems().get(0);
            // The first item needs a non-empty title, a link on the stub host and port, and a
            // publication date.
            assertTrue(first.getTitle().length() > 0 && first.getLink().startsWith("http://127.0.0.1:18080/") && first.getPubDate() != null);
            assertEquals(files[parser], FetchResult.Status.Failed, fetch(files[(parser + 1) % 3], parser).getStatus());
        }
        // podcast.xml goes through the RSS fetcher (index 0).
        List<FeedItem> episodes = fetch("podcast.xml", 0).getFeed().getFeedItems();
        List<Integer> durations = new ArrayList<>();
        for (FeedItem episode : episodes)
            durations.add(episode.getEnclosureDuration());
        // Durations come back as whole numbers in episode order; the third episode has none and
        // gives null, not 0.
        assertEquals(Arrays.asList(3735, 2730, null, 2400, 2285), durations);
        // Replacing feeds/ in FEEDS gives the media/episode-4.mp3 path on the same host and port
        // as the expected enclosure of the first episode.
        assertEquals(FEEDS.replace("feeds/", "media/episode-4.mp3"), episodes.get(0).getEnclosureLink());
        // The third episode, which had no duration, also has no enclosure link.
        assertNull(episodes.get(2).getEnclosureLink());
        // Fetching missing.xml must return a result with Failed status.
        assertEquals(FetchResult.Status.Failed, fetch("missing.xml", 0).getStatus());
    }
}
