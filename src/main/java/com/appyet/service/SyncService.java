package com.appyet.service;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.BackgroundTask;
import app.feed.fetch.parser.AtomFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFetcher;
import app.feed.fetch.parser.RssFetcher;

/**
 * Fetches the feeds of the visible modules (or of one module) in the background and stores their
 * new items; when it is done the lists hear of it through appContext.downloadAction.
 */
public class SyncService {
    private final ApplicationContext context;
    private final AtomicInteger running = new AtomicInteger();

    public SyncService(ApplicationContext context) {
        this.context = context;
    }

    /** How many syncs are running. */
    public int getStatus() {
        return running.get();
    }

    public void syncAll(boolean force) {
        sync(null);
    }

    public void updateModule(Long moduleId, boolean force) {
        sync(moduleId);
    }

    private void sync(final Long moduleId) {
        running.incrementAndGet();
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                for (Module module : context.database.getModules()) {
                    if (moduleId == null ? !module.getIsVisible() : !moduleId.equals(module.getModuleId()))
                        continue;
                    for (Feed feed : context.database.getFeeds()) {
                        if (module.getModuleId().equals(feed.getModuleId()))
                            syncFeed(feed);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                running.decrementAndGet();
                context.sendBroadcast(new Intent(context.downloadAction).setPackage(context.getPackageName()));
            }
        }.execute();
    }

    private void syncFeed(Feed feed) {
        FetchResult result = new RssFetcher(context).fetch(feed);
        if (result.getStatus() == FetchResult.Status.Failed)
            result = new AtomFetcher(context).fetch(feed);
        if (result.getStatus() == FetchResult.Status.Failed)
            result = new RdfFetcher(context).fetch(feed);
        if (result.getStatus() != FetchResult.Status.Success)
            return;
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items)
            saveFeedItem(feed, item);
        saveFeedItems(items, true);
    }

    /** Makes the item one of the feed's. */
    public void saveFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
    }

    /** Stores the items their feeds don't hold yet when store is set; a preview's items aren't stored. */
    public void saveFeedItems(List<FeedItem> items, boolean store) {
        if (store && !items.isEmpty())
            context.database.saveNewItems(items.get(0).getFeed(), items);
    }
}
