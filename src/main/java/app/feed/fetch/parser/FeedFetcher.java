/*
 * Base class for the format fetchers. fetch downloads the feed link over HTTP, builds a Node tree
 * with readTree, hands the root to the subclass's parse, and fills in the feed link when the
 * document gives none. A failure at any step ends as a failed FetchResult with a message rather
 * than an exception. The static helpers serve the subclasses' parse code: Node lookups by
 * namespace and local name, text cleanup, RFC 822 and ISO 8601 dates, itunes durations, enclosure
 * splitting and image collection.
 */
package app.feed.fetch.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared work of the RSS, Atom and RDF fetchers: HTTP, XML tree, dates, text and images. */
abstract class FeedFetcher {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Used as both the connect and the read timeout: 10 seconds to connect and 10 seconds for each
     * read.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * Captures the src value of an img tag in single or double quotes, in any letter case. For
     * example, <IMG alt=x src='a.jpg'> gives a.jpg.
     */
    private static final Pattern IMG_SRC =
            Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Tried in order: numeric zones (Z) before zone names such as GMT (z), with and without the
     * weekday, and with and without seconds.
     */
    private static final String[] RFC822 = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z"};

    protected final ApplicationContext context;
    /**
     * Only used in the message saying that a document is not in this format.
     */
    private final String formatName;

    FeedFetcher(ApplicationContext context, String formatName) {
        this.context = context;
        this.formatName = formatName;
    }

    /** Builds the feed from the document's root element, or null when the root is not this fetcher's format. */
    abstract Feed parse(Node root);

    public FetchResult fetch(Feed feed) {
        // Without a link there is nothing to request, so this is reported as a failure instead of
        // throwing.
        if (feed == null || feed.getLink() == null) return FetchResult.failed("No link");
        Node root;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                int code = conn.getResponseCode();
                // Any status outside 200–299 fails. For example, 304 or 404 gives "HTTP 404 for"
                // followed by the link.
                if (code < 200 || code > 299) return FetchResult.failed("HTTP " + code + " for " + feed.getLink());
                try (InputStream in = conn.getInputStream()) {
                    root = readTree(in);
                }
            } finally {
                // disconnect runs on every path, including the early return for a bad status.
                conn.disconnect();
            }
        } catch (XmlPullParserException e) {
            return FetchResult.failed("Broken XML at " + feed.getLink() + ": " + e.getMessage());
        } catch (Exception e) {
            return FetchResult.failed("Cannot read " + feed.getLink() + ": " + e);
        }
        // parse runs after the connection is closed and works only on the in-memory tree.
        Feed parsed = parse(root);
        if (parsed == null) return FetchResult.failed("Not an " + formatName + " document: " + feed.getLink());
        // The requested link stands in when the document names no link of its own, for example an
        // Atom feed with no link elements.
        if (parsed.getLink() == null) parsed.setLink(feed.getLink());
        return FetchResult.success(parsed);
    }

    /** A parsed XML element: namespace, local name, attributes (by local name), own text, children. */
    static final class Node {
        /**
         * ns is never null: a missing namespace becomes the empty string, which the RSS 2.0
         * lookups pass as "".
         */
        final String ns, name;
        /**
         * Keyed by local name, so rdf:about is stored as about, which is how RdfFetcher reads it.
         */
        final Map<String, String> attrs = new HashMap<>();
        /**
         * Holds only this element's own text events; text inside child elements stays with those
         * children.
         */
        final StringBuilder text = new StringBuilder();
        final List<Node> children = new ArrayList<>();

        Node(String ns, String name) { this.ns = ns == null ? "" : ns; this.name = name; }

        boolean is(String ns, String name) { return this.ns.equals(ns) && this.name.equals(name); }

        /**
         * Looks only at direct children and returns the first match.
         */
        Node child(String ns, String name) {
            for (Node c : children) if (c.is(ns, name)) return c;
            return null;
        }

        List<Node> all(String ns, String name) {
            List<Node> found = new ArrayList<>();
            for (Node c : children) if (c.is(ns, name)) found.add(c);
            return found;
        }

        /**
         * Returns the child's trimmed text, or null when the child is missing or blank.
         */
        String text(String ns, String name) {
            Node c = child(ns, name);
            return c == null ? null : clean(c.text.toString());
        }

        String attr(String name) { return clean(attrs.get(name)); }
    }

    /** Reads the whole document (namespace aware) into a Node tree; throws on broken XML. */
    private static Node readTree(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        Deque<Node> open = new ArrayDeque<>();
        Node root = null;
        // A stack of open elements builds the tree: a start tag is added to the element on top and
        // then pushed, and an end tag pops it.
        for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                Node n = new Node(p.getNamespace(), p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) n.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
                // The first start tag becomes the root.
                if (open.isEmpty()) root = n; else open.peek().children.add(n);
                open.push(n);
            } else if (ev == XmlPullParser.END_TAG) {
                open.pop();
            } else if (ev == XmlPullParser.TEXT && !open.isEmpty()) {
                open.peek().text.append(p.getText());
            }
        }
        // A document with no element at all counts as a failed read.
        if (root == null) throw new IllegalStateException("empty document");
        return root;
    }

    /** Trimmed text, or null when there is none. */
    static String clean(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /** Titles: markup stripped and whitespace collapsed. */
    static String cleanTitle(String s) {
        // For example, "<b>Big</b>\n  news" becomes "Big news".
        return s == null ? null : clean(s.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
    }

    static Date parseRfc822(String s) {
        for (String pattern : RFC822) {
            // A null input matches no pattern, so the method returns null.
            Date d = s == null ? null : parseDate(s.trim(), pattern);
            if (d != null) return d;
        }
        return null;
    }

    /** ISO 8601 such as 2026-11-30T10:15:00Z, 2026-11-30T10:15:00.123+01:00 or 2026-11-30 (no zone: UTC). */
    static Date parseIso8601(String s) {
        if (s == null) return null;
        // Drops fractional seconds, turns a trailing Z into +0000 and a colon offset into +hhmm.
        // For example, a .123 fraction is removed and +01:00 becomes +0100.
        s = s.trim().replaceFirst("\\.\\d+", "").replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // A bare date of 10 characters (yyyy-MM-dd) gets midnight added.
        if (s.length() == 10) s += "T00:00:00";
        // A time without seconds gets :00 inserted after HH:mm, at index 16 and before any offset.
        // For example, T10:15+0100 becomes T10:15:00+0100.
        if (s.matches(".*T\\d\\d:\\d\\d([+-]\\d{4})?")) s = s.substring(0, 16) + ":00" + s.substring(16);
        // If no offset is left, the time is taken as UTC.
        if (!s.matches(".*[+-]\\d{4}")) s += "+0000";
        return parseDate(s, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private static Date parseDate(String s, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread safe.
        // Locale.US keeps day and month names in English.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        // Parsing is strict and must consume the whole string, so any trailing text rejects this
        // pattern and the caller tries the next one.
        return d != null && pos.getIndex() == s.length() ? d : null;
    }

    /** itunes:duration as seconds ("SS", "MM:SS" or "HH:MM:SS"); null if absent or malformed. */
    static Integer parseDuration(String s) {
        // For example, "1:02:03" gives (1*60+2)*60+3 = 3723. Input with more than three parts, or
        // with anything but digits and colons, gives null.
        if (s == null || !s.trim().matches("\\d+(:\\d+){0,2}")) return null;
        int seconds = 0;
        for (String part : s.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        return seconds;
    }

    /** The item's images in order: media:thumbnail/content, image enclosures, then img tags in the HTML. */
    static List<String> collectImages(Node item, List<String> imageEnclosures, String... htmls) {
        // LinkedHashSet keeps first-seen order and drops repeats, so a thumbnail that also appears
        // in an img tag is listed once.
        Set<String> images = new LinkedHashSet<>();
        for (Node c : item.children) {
            String type = c.attr("type"), medium = c.attr("medium");
            // A media child counts as an image if it is a thumbnail, has neither type nor medium,
            // has an image/ type, or has medium image. For example, media:content with type
            // video/mp4 is skipped.
            boolean image = c.name.equals("thumbnail") || type == null && medium == null
                    || type != null && type.startsWith("image/") || "image".equals(medium);
            if (MEDIA.equals(c.ns) && (c.name.equals("thumbnail") || c.name.equals("content")) && image && c.attr("url") != null)
                images.add(c.attr("url"));
        }
        images.addAll(imageEnclosures);
        for (String html : htmls) {
            // A null HTML part is scanned as empty text.
            Matcher m = IMG_SRC.matcher(html == null ? "" : html);
            while (m.find()) images.add(m.group(1).trim());
        }
        return new ArrayList<>(images);
    }

    /** Splits enclosures (url, type) into image URLs (returned) and the item's first non-image enclosure link. */
    static List<String> applyEnclosures(FeedItem item, List<Node> enclosures, String urlAttr) {
        List<String> images = new ArrayList<>();
        for (Node e : enclosures) {
            String url = e.attr(urlAttr), type = e.attr("type");
            // Enclosures without a URL are skipped.
            if (url == null) continue;
            // Only the first non-image enclosure becomes the enclosure link; later ones are
            // ignored.
            if (type != null && type.startsWith("image/")) images.add(url);
            else if (item.getEnclosureLink() == null) item.setEnclosureLink(url);
        }
        return images;
    }

    static Feed newFeed(String title, String link, String imageLink, Feed.FeedTypeEnum type, List<FeedItem> items) {
        Feed feed = new Feed();
        // The title passes through cleanTitle, so markup in the feed title is stripped.
        feed.setTitle(cleanTitle(title));
        feed.setLink(link);
        feed.setImageLink(imageLink);
        feed.setFeedType(type);
        feed.setFeedItems(items);
        return feed;
    }
}
