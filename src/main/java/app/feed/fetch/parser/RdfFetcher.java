/*
 * Turns an RSS 1.0 (RDF) tree into a Feed. parse needs an rdf:RDF root with an RSS 1.0 channel
 * child, reads the items from the root, and maps each one with item. Items take their date from
 * dc:date, parsed as ISO 8601, and no enclosures are read.
 */
package app.feed.fetch.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Fetches and parses RSS 1.0 (an {@code <rdf:RDF>} root whose {@code <item>}s are siblings of {@code <channel>}). */
public class RdfFetcher extends FeedFetcher {
    public RdfFetcher(ApplicationContext context) {
        super(context, "RDF");
    }

    @Override
    Feed parse(Node root) {
        Node channel = root.is(RDF, "RDF") ? root.child(RSS1, "channel") : null;
        if (channel == null) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Node n : root.all(RSS1, "item")) items.add(item(n));
        Node image = root.child(RSS1, "image");
        Node channelImage = channel.child(RSS1, "image");
        // The url text of the root-level image wins. Otherwise the channel's image reference
        // supplies its rdf:resource attribute, which is stored under the local name resource.
        String imageLink = image != null ? image.text(RSS1, "url") : null;
        if (imageLink == null && channelImage != null) imageLink = channelImage.attr("resource");
        return newFeed(channel.text(RSS1, "title"), channel.text(RSS1, "link"), imageLink, Feed.FeedTypeEnum.RDF, items);
    }

    private static FeedItem item(Node n) {
        FeedItem item = new FeedItem();
        item.setTitle(cleanTitle(n.text(RSS1, "title")));
        // Without a link element, the rdf:about attribute (stored as about) gives the link.
        item.setLink(n.text(RSS1, "link") != null ? n.text(RSS1, "link") : n.attr("about"));
        String description = n.text(RSS1, "description");
        // description wins over content:encoded.
        item.setDescription(description != null ? description : n.text(CONTENT, "encoded"));
        item.setPubDate(parseIso8601(n.text(DC, "date")));
        // No enclosures are read here, so images come only from media children and from img tags
        // in the description.
        item.setImages(collectImages(n, Collections.emptyList(), item.getDescription()));
        return item;
    }
}
