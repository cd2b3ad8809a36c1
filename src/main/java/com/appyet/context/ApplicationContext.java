/*
 * Builds the app-wide services when the process starts and exposes them as public fields that
 * activities reach by casting getApplicationContext(). Start-up configures Fresco, reads
 * metadata.json from the assets and opens the SQLite database. When the database holds no modules,
 * it copies the metadata's modules and feeds into it before the feed cache, sync service and forum
 * objects are made. It also gives every activity started through it a task of its own.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.PlayerManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.service.SyncService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.data.forum.ForumSession;
import app.service.ForumManager;

/** The application: creates the managers once and fills the database on first start. */
public class ApplicationContext extends Application {
    public Settings settings;
    public ThemeManager theme;
    public Metadata metadata;
    public Database database;
    public FeedCache feedCache;
    public SyncService syncService;
    public PlayerManager playerManager;
    public ForumManager forumManager;
    public ForumSession forumSession;
    public Analytics analytics;
    /**
     * Points at the same Analytics instance as analytics, assigned in onCreate.
     */
    public Analytics screenTracker;
    /**
     * One RecycledViewPool that lists can share so item views are reused across them.
     */
    public RecyclerView.RecycledViewPool sharedViewPool;
    /** There is no ad service. */
    public boolean showAds = false;
    public String downloadAction;
    public Long currentPlayingId;
    public int currentPlayState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Native image code can't load on every machine, so Fresco runs on Java memory only.
        ImagePipelineConfig.Builder imageConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        imageConfig.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, imageConfig.build(), null, false);

        settings = new Settings(this);
        theme = new ThemeManager(this);
        // Metadata has to be read before the database fill below, which copies from it.
        metadata = readMetadata();
        database = new Database(this);
        // The first start, or any start with an empty Module table, triggers the copy; a database
        // that already has modules is left as it is.
        if (database.isEmpty())
            fillDatabase();
        feedCache = new FeedCache(this);
        syncService = new SyncService(this);
        playerManager = new PlayerManager();
        forumManager = new ForumManager(this);
        forumSession = new ForumSession();
        analytics = new Analytics();
        screenTracker = analytics;
        sharedViewPool = new RecyclerView.RecycledViewPool();
        // An action name scoped to the package: package p gives p.DOWNLOAD_CHANGED.
        downloadAction = getPackageName() + ".DOWNLOAD_CHANGED";
        ExoDownLoadManger.init(this);
    }

    private Metadata readMetadata() {
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            // Any read or parse failure becomes an unchecked exception, so the app doesn't start
            // without readable metadata.
            throw new IllegalStateException("metadata.json can't be read", e);
        }
    }

    private void fillDatabase() {
        // Ids, guids and the other fields are copied as given, so module and feed ids in the
        // database match the metadata's.
        for (MetadataModule metadataModule : metadata.MetadataModules) {
            Module module = new Module();
            module.setModuleId(metadataModule.Id);
            module.setGuid(metadataModule.Guid);
            module.setName(metadataModule.Name);
            module.setType(metadataModule.Type);
            module.setGroupName(metadataModule.Group);
            module.setLayout(metadataModule.Layout);
            module.setJsonData(metadataModule.JsonData);
            database.insertModule(module);
        }
        for (MetadataModuleFeed metadataFeed : metadata.MetadataModuleFeeds) {
            Feed feed = new Feed();
            feed.setFeedId(metadataFeed.Id);
            feed.setModuleId(metadataFeed.ModuleId);
            feed.setGuid(metadataFeed.Guid);
            feed.setTitle(metadataFeed.Title);
            feed.setLink(metadataFeed.Link);
            feed.setImageLink(metadataFeed.ImageLink);
            database.insertFeed(feed);
        }
    }

    /** Screens are opened from here too, outside an activity, so each gets a task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // The flag is added only when missing; any other flags on the intent are kept.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public int getSyncStatus() {
        // Delegates to the sync service, so it works only after onCreate has built it.
        return syncService.getStatus();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void clearCache() {
        // Only Fresco's in-memory caches are cleared.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
