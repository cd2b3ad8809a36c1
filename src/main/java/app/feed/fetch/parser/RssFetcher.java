/*
 * Turns an RSS 2.0 tree into a Feed. parse needs an rss root with no namespace and a channel
 * child, and maps each channel item with item. The feed image comes from image/url, or else from
 * the itunes:image href. Item dates are parsed from pubDate as RFC 822.
 */
package app.feed.fetch.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.List;

/** Fetches and parses RSS 2.0 (an {@code <rss>} root holding a {@code <channel>} of {@code <item>}s). */
public class RssFetcher extends FeedFetcher {
    public RssFetcher(ApplicationContext context) {
        super(context, "RSS");
    }

    @Override
    Feed parse(Node root) {
        // RSS 2.0 elements have no namespace, which is why every lookup passes the empty string.
        Node channel = root.is("", "rss") ? root.child("", "channel") : null;
        if (channel == null) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Node n : channel.all("", "item")) items.add(item(n));
        Node image = channel.child("", "image");
        String imageLink = image == null ? null : image.text("", "url");
        Node itunesImage = channel.child(ITUNES, "image");
        if (imageLink == null && itunesImage != null) imageLink = itunesImage.attr("href");
        return newFeed(channel.text("", "title"), channel.text("", "link"), imageLink, Feed.FeedTypeEnum.RSS, items);
    }

    private static FeedItem item(Node n) {
        FeedItem item = new FeedItem();
        item.setTitle(cleanTitle(n.text("", "title")));
        String link = n.text("", "link");
        Node guid = n.child("", "guid");
        // A guid serves as the link unless isPermaLink is "false"; a missing attribute counts as a
        // permalink.
        if (link == null && guid != null && !"false".equals(guid.attr("isPermaLink"))) link = n.text("", "guid");
        item.setLink(link);
        String description = n.text("", "description"), encoded = n.text(CONTENT, "encoded");
        // description wins, and encoded is only the fallback.
        item.setDescription(description != null ? description : encoded);
        item.setPubDate(parseRfc822(n.text("", "pubDate")));
        List<String> imageEnclosures = applyEnclosures(item, n.all("", "enclosure"), "url");
        // Both description and content:encoded are scanned for img tags, even when description was
        // the one chosen.
        item.setImages(collectImages(n, imageEnclosures, description, encoded));
        item.setEnclosureDuration(parseDuration(n.text(ITUNES, "duration")));
        return item;
    }
}
