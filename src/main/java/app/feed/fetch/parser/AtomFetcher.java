/*
 * Turns an Atom document tree into a Feed. parse rejects any root other than the Atom feed element
 * and maps each entry to a FeedItem through entry. alternateLink picks both the feed's link and
 * each item's link. The FeedFetcher helpers clean text, parse dates, sort enclosures and gather
 * images.
 */
package app.feed.fetch.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Fetches and parses Atom 1.0 (a {@code <feed>} root in the Atom namespace holding {@code <entry>}s). */
public class AtomFetcher extends FeedFetcher {
    public AtomFetcher(ApplicationContext context) {
        super(context, "Atom");
    }

    @Override
    Feed parse(Node root) {
        // Returning null makes fetch report the document as not Atom.
        if (!root.is(ATOM, "feed")) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Node n : root.all(ATOM, "entry")) items.add(entry(n));
        // logo is preferred and icon is the fallback; the image link is null when neither is
        // present.
        String imageLink = root.text(ATOM, "logo") != null ? root.text(ATOM, "logo") : root.text(ATOM, "icon");
        return newFeed(root.text(ATOM, "title"), alternateLink(root), imageLink, Feed.FeedTypeEnum.ATOM, items);
    }

    private static FeedItem entry(Node n) {
        FeedItem item = new FeedItem();
        item.setTitle(cleanTitle(n.text(ATOM, "title")));
        item.setLink(alternateLink(n));
        String content = n.text(ATOM, "content");
        // content wins over summary. The chosen text is also the HTML that is scanned for img
        // tags.
        item.setDescription(content != null ? content : n.text(ATOM, "summary"));
        Date updated = parseIso8601(n.text(ATOM, "updated"));
        // updated wins over published; if neither parses, the date stays null.
        item.setPubDate(updated != null ? updated : parseIso8601(n.text(ATOM, "published")));
        List<Node> enclosures = new ArrayList<>();
        // Only links with rel enclosure count as enclosures, with their URL in href. Image ones
        // become images, and the first other one becomes the enclosure link.
        for (Node link : n.all(ATOM, "link")) if ("enclosure".equals(link.attr("rel"))) enclosures.add(link);
        List<String> imageEnclosures = applyEnclosures(item, enclosures, "href");
        item.setImages(collectImages(n, imageEnclosures, item.getDescription()));
        item.setEnclosureDuration(parseDuration(n.text(ITUNES, "duration")));
        return item;
    }

    /** The href of the rel="alternate" link (rel defaults to alternate), else of the first link. */
    private static String alternateLink(Node n) {
        String first = null;
        for (Node link : n.all(ATOM, "link")) {
            String rel = link.attr("rel");
            // A link with no rel counts as alternate and returns at once. For example, links
            // [rel=self A, no rel B] give B, and [rel=self A, rel=edit C] give A, the first href.
            if (rel == null || rel.equals("alternate")) return link.attr("href");
            if (first == null) first = link.attr("href");
        }
        return first;
    }
}
