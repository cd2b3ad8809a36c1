/*
 * load builds the explore list from the database. It reads all feeds once, then, for each module
 * in database order, adds a _GROUP row with the module's name before its first feed and a FEED row
 * for each of its feeds, keeping the feed and its image link. A module with no feeds gets no rows.
 */
package app.feed.list;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The explore list's entries: a header, the search box, then each module's feeds under its name. */
public class ExploreData {
    public static class ExploreItem {
        public String type;
        public String title;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
        public Feed feed;
    }

    private final ApplicationContext context;

    public ExploreData(ApplicationContext context) {
        this.context = context;
    }

    public List<ExploreItem> load() {
        List<ExploreItem> items = new ArrayList<>();
        // The type strings _HEADER, _SEARCH, _GROUP and FEED tell the list what each row is.
        items.add(item("_HEADER", null));
        items.add(item("_SEARCH", null));
        List<Feed> feeds = context.database.getFeeds();
        for (Module module : context.database.getModules()) {
            boolean grouped = false;
            for (Feed feed : feeds) {
                if (!module.getModuleId().equals(feed.getModuleId()))
                    continue;
                // The group row is added only once a feed matches, so a module without feeds
                // leaves no header.
                if (!grouped) {
                    items.add(item("_GROUP", module.getName()));
                    grouped = true;
                }
                ExploreItem item = item("FEED", feed.getTitle());
                item.feed = feed;
                // The list holds zero or one image URL. Collections.singletonList is fixed-size
                // and cannot be added to.
                item.imageUrls = feed.getImageLink() == null ? new ArrayList<String>() : Collections.singletonList(feed.getImageLink());
                items.add(item);
            }
        }
        return items;
    }

    private static ExploreItem item(String type, String title) {
        ExploreItem item = new ExploreItem();
        item.type = type;
        item.title = title;
        return item;
    }
}
