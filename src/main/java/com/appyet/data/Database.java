/*
 * Stores modules, feeds and feed items in one SQLite file and answers the app's queries on them.
 * Every query method except findExistingItems goes through queryItems. That method adds the
 * deleted filter, the hide-read setting and the sort from Settings, then pages with LIMIT and
 * OFFSET, and readItems turns each row into a FeedItem. Saving skips links a feed already has, and
 * state changes set single flag columns; several delete-named methods set IsRead.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroupData;

/**
 * The app's SQLite store of modules, feeds and feed items. Item queries leave deleted items out,
 * hide read items when the settings say so and order by the chosen sort.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Picked by Settings.getSortBy(): 0 newest first, 1 oldest first, 2 by title ignoring case.
     */
    private static final String[] SORT_ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE ASC"};

    private final ApplicationContext context;

    public Database(ApplicationContext context) {
        // Schema version 1 in the file appyet.db; onUpgrade runs only when this number exceeds the
        // stored one.
        super(context, "appyet.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is a plain primary key filled from the module given, not generated; IsVisible
        // starts at 1.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, GroupName TEXT, Layout TEXT, JsonData TEXT, IsVisible INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT)");
        // FeedItemId is generated. PubDate holds epoch milliseconds, Images holds a newline-joined
        // list, and the three flags start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, Images TEXT, EnclosureLink TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- modules and feeds ----

    public boolean isEmpty() {
        // Only the Module table is counted, so feeds or items without modules still count as
        // empty.
        return count("SELECT COUNT(*) FROM Module") == 0;
    }

    public void insertModule(Module module) {
        ContentValues values = new ContentValues();
        values.put("ModuleId", module.getModuleId());
        values.put("Guid", module.getGuid());
        values.put("Name", module.getName());
        values.put("Type", module.getType());
        values.put("GroupName", module.getGroupName());
        values.put("Layout", module.getLayout());
        values.put("JsonData", module.getJsonData());
        // SQLiteDatabase.insert returns -1 rather than throwing on a constraint error, so a
        // duplicate ModuleId keeps the existing row without an exception.
        getWritableDatabase().insert("Module", null, values);
    }

    public void insertFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("FeedId", feed.getFeedId());
        values.put("ModuleId", feed.getModuleId());
        values.put("Guid", feed.getGuid());
        values.put("Title", feed.getTitle());
        values.put("Link", feed.getLink());
        values.put("ImageLink", feed.getImageLink());
        getWritableDatabase().insert("Feed", null, values);
    }

    public List<Module> getModules() {
        // Hidden modules are included, in id order.
        return readModules("SELECT * FROM Module ORDER BY ModuleId", null);
    }

    public Module getModuleById(Long moduleId) {
        // A null id binds as the text "null", which matches no row, so the result is null.
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleVisible(Long moduleId, boolean visible) {
        ContentValues values = new ContentValues();
        values.put("IsVisible", visible ? 1 : 0);
        // Changes nothing when no module has the id.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // FeedType is not read, so returned feeds leave it unset.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Unread, not deleted items of a module's own feeds. */
    public int countUnread(Long moduleId) {
        return count("SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", String.valueOf(moduleId));
    }

    private List<Module> readModules(String sql, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                module.setGroupName(c.getString(c.getColumnIndexOrThrow("GroupName")));
                module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                // IsVisible is stored as 1 or 0, so any value other than 1 reads as hidden.
                module.setIsVisible(c.getInt(c.getColumnIndexOrThrow("IsVisible")) == 1);
                modules.add(module);
            }
        }
        return modules;
    }

    private int count(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // COUNT always yields one row; the 0 fallback covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---- item queries ----

    /**
     * Items matching the condition (null for all), with the deleted left out, the read ones too
     * when they are hidden, in the chosen order, limit rows from offset on.
     */
    public List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0");
        // The caller's condition is wrapped in parentheses so an OR inside it, as in searchItems,
        // can't get past the IsDeleted filter.
        if (where != null)
            sql.append(" AND (").append(where).append(")");
        // The hide-read setting is read on every call, so a changed setting applies from the next
        // query on.
        if (context.settings.isHideRead())
            sql.append(" AND IsRead = 0");
        int sortBy = context.settings.getSortBy();
        // An out-of-range sort index falls back to 0, e.g. 5 sorts newest first. FeedItemId DESC
        // gives rows with equal sort keys a fixed order from one page to the next.
        sql.append(" ORDER BY ").append(SORT_ORDERS[sortBy >= 0 && sortBy < SORT_ORDERS.length ? sortBy : 0])
                .append(", FeedItemId DESC LIMIT ? OFFSET ?");
        // Bind values follow the placeholders' order: the caller's, then limit, then offset. E.g.
        // module 3, page size 20 and offset 40 bind 3, 20, 40. args must not be null.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readItems(sql.toString(), all.toArray(new String[0]));
    }

    public List<FeedItem> queryModuleItems(Long moduleId, long limit, long offset) {
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> queryAllItems(long limit, long offset) {
        return queryItems(null, Collections.<String>emptyList(), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // SQLite's LIKE ignores case for ASCII letters, so the term matches title or description
        // text in either case.
        String like = "%" + term + "%";
        return queryItems("Title LIKE ? OR Description LIKE ?", Arrays.asList(like, like), limit, offset);
    }

    public List<FeedItem> queryFeedGroupItems(FeedGroupData data, long limit, long offset) {
        // One placeholder per feed id, e.g. ids 4 and 9 give FeedId IN (?,?) bound to 4 and 9.
        return queryItems("FeedId IN (" + placeholders(data.feedIds.size()) + ")", strings(data.feedIds), limit, offset);
    }

    public List<FeedItem> queryDownloadItems(String where, List<Long> ids, long limit, long offset) {
        // Returns early so no empty IN list is built.
        if (ids.isEmpty())
            return new ArrayList<>();
        // where goes in as raw SQL and must be a complete condition; only the ids are bound.
        return queryItems(where + " AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), limit, offset);
    }

    /** The stored rows of the given items, whatever their read or deleted state. */
    public List<FeedItem> findExistingItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null)
                ids.add(item.getFeedItemId());
        }
        if (ids.isEmpty())
            return new ArrayList<>();
        // No sort or paging applies and rows come back in whatever order SQLite returns; null
        // items and null ids were skipped above.
        return readItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids).toArray(new String[0]));
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                Feed feed = new Feed();
                // The item gets a Feed holding only its id; the other feed fields stay unset.
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                item.setFeed(feed);
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                int date = c.getColumnIndexOrThrow("PubDate");
                // A NULL PubDate stays null rather than becoming the epoch.
                item.setPubDate(c.isNull(date) ? null : new Date(c.getLong(date)));
                String images = c.getString(c.getColumnIndexOrThrow("Images"));
                // Images were joined with newlines on save; NULL or empty text gives an empty
                // list, and the list is a mutable copy.
                item.setImages(TextUtils.isEmpty(images) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(images.split("\n"))));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Keeps NULL as null, where getInt would return 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static String placeholders(int count) {
        // count 3 gives "?,?,?"; 0 gives an empty string.
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static List<String> strings(List<Long> ids) {
        List<String> list = new ArrayList<>();
        for (Long id : ids)
            list.add(String.valueOf(id));
        return list;
    }

    // ---- saving items ----

    /** Stores the items the feed does not hold yet (same link); returns how many were new. */
    public int saveNewItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        // One transaction makes all inserts commit together; if any step throws, endTransaction
        // rolls back because setTransactionSuccessful was not reached.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The check runs on the same connection inside the transaction, so it sees rows
                // inserted earlier in this loop, and a link repeated within the list is stored
                // once.
                if (count("SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND Link = ?", String.valueOf(feed.getFeedId()), String.valueOf(item.getLink())) > 0)
                    continue;
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                // Dates are stored as epoch milliseconds; the read, star and deleted flags take
                // their column defaults of 0.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("Images", item.getImages() == null ? null : TextUtils.join("\n", item.getImages()));
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // The new row id is written back into the caller's item.
                item.setFeedItemId(db.insert("FeedItem", null, values));
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // ---- item state ----

    public void setStarred(Long feedItemId, boolean starred) {
        updateItem(feedItemId, "IsStar", starred ? 1 : 0);
    }

    public void setRead(FeedItem feedItem, boolean read) {
        updateItem(feedItem.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void saveEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which readItems returns as null.
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    public void deleteItem(FeedItem feedItem, boolean deleted) {
        updateItem(feedItem.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    /** Marks the items deleted (or, with false, brings them back); returns how many changed. */
    public int deleteItemsCount(List<FeedItem> items, boolean deleted) {
        int changed = 0;
        for (FeedItem item : items) {
            // updateItem returns 0 or 1 per id, since FeedItemId is the primary key, so the sum
            // counts only items actually found.
            if (item != null && item.getFeedItemId() != null)
                changed += updateItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
        }
        return changed;
    }

    /**
     * Marks every item of the module read: its own feeds' items, or for a feed group the items of
     * the feeds it gathers.
     */
    public void deleteFeedItems(Long moduleId) {
        Module module = getModuleById(moduleId);
        // For FeedGroup, Gson parses JsonData into FeedGroupData to get the feed ids; any other
        // type selects feeds through the Feed table's ModuleId.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            markRead("FeedId IN (" + placeholders(data.feedIds.size()) + ")", strings(data.feedIds));
        } else {
            markRead("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)));
        }
    }

    /** Marks the items the FeedQuery condition selects read. */
    public void deleteByQuery(String query) {
        // The query goes in as raw SQL after WHERE, with no bind values.
        markRead(query, Collections.<String>emptyList());
    }

    /** Marks the items read. */
    public void deleteItems(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null)
                updateItem(item.getFeedItemId(), "IsRead", 1);
        }
    }

    private void markRead(String where, List<String> args) {
        // execSQL binds the values to the condition's placeholders; the update runs whether or not
        // rows match and reports no count.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where, args.toArray());
    }

    /** Drops the items of hidden modules that were deleted. */
    public void refreshDatabase() {
        // Rows are removed for good only when they are both flagged deleted and in a hidden
        // module; deleted items of visible modules stay as flagged rows.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE IsDeleted = 1 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsVisible = 0))");
    }

    private int updateItem(Long feedItemId, String column, Integer value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed: 1 when the item exists, 0 otherwise.
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }
}
