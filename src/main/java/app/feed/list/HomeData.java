/*
 * load builds the home list from the database. After the header and search rows, it walks the
 * modules in database order and skips hidden ones and any that fail the search. It adds a _GROUP
 * row whenever the group name differs from that of the previous kept module, then one row per
 * module, typed by the module's type. Each module row carries its feeds' titles as a subtitle,
 * their image links and its unread count. setSearchQuery and refresh rebuild the list and pass it
 * to the adapter when one is set.
 */
package app.feed.list;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.feed.list2.HomeAdapter;

/**
 * The home list's entries: a header, the search box, then each group of visible modules under its
 * title. A search query keeps only the modules whose name holds it.
 */
public class HomeData {
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
        public Module module;
    }

    private final ApplicationContext context;
    /**
     * Set from outside; while it is null, refresh does nothing.
     */
    public HomeAdapter adapter;
    public String searchQuery;

    public HomeData(ApplicationContext context) {
        this.context = context;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
        refresh();
    }

    public void refresh() {
        if (adapter != null)
            adapter.updateItems(load());
    }

    public List<HomeItem> load() {
        List<HomeItem> items = new ArrayList<>();
        items.add(item("_HEADER", null));
        items.add(item("_SEARCH", null));
        List<Feed> feeds = context.database.getFeeds();
        // Group of the previous kept module. A group row appears on each change, so groups A, B, A
        // in that order give three group rows.
        String group = null;
        for (Module module : context.database.getModules()) {
            if (!module.getIsVisible() || !matches(module.getName()))
                continue;
            // TextUtils.equals treats two nulls as equal. Because group starts as null, a first
            // module with no group name adds no group row.
            if (!TextUtils.equals(group, module.getGroupName())) {
                group = module.getGroupName();
                items.add(item("_GROUP", group));
            }
            HomeItem item = item(module.getType(), module.getName());
            item.module = module;
            item.imageUrls = new ArrayList<>();
            List<String> feedTitles = new ArrayList<>();
            for (Feed feed : feeds) {
                if (!module.getModuleId().equals(feed.getModuleId()))
                    continue;
                feedTitles.add(feed.getTitle());
                if (feed.getImageLink() != null)
                    item.imageUrls.add(feed.getImageLink());
            }
            // For example, feeds titled News and Scores give "News, Scores", and a module without
            // feeds gives an empty string.
            item.subtitle = TextUtils.join(", ", feedTitles);
            int unread = context.database.countUnread(module.getModuleId());
            // Zero unread items means no badge.
            item.badgeText = unread > 0 ? String.valueOf(unread) : null;
            items.add(item);
        }
        return items;
    }

    private boolean matches(String name) {
        // A null or empty query keeps every module. Otherwise the test is a case-insensitive
        // substring match, so the query "fox" matches "Foxes News".
        return TextUtils.isEmpty(searchQuery)
                || name.toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT));
    }

    private static HomeItem item(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        return item;
    }
}
