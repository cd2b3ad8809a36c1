/*
 * Holds feed lookups shared across the app and runs a module's stored SQL query against the
 * database.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/** Feeds and their metadata as the lists last loaded them. */
public class FeedCache {
    private final ApplicationContext context;
    /**
     * Hashtable, so single reads and writes on these maps are synchronized.
     */
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** Runs the FeedQuery module's query from the metadata. */
    public List<FeedItem> queryByModule(Module module, long limit, long offset) {
        // Finds the metadata module with the same guid, then the first query entry for its id, and
        // hands that query to Database.queryItems as the condition, so the deleted and hide-read
        // rules still apply; with no match it returns null.
        for (MetadataModule metadataModule : context.metadata.MetadataModules) {
            if (!metadataModule.Guid.equals(module.getGuid()))
                continue;
            for (MetadataModuleFeedSql feedSql : context.metadata.MetadataModuleFeedSqls) {
                if (feedSql.ModuleId == metadataModule.Id)
                    return context.database.queryItems(feedSql.Query, Collections.<String>emptyList(), limit, offset);
            }
        }
        return null;
    }
}
