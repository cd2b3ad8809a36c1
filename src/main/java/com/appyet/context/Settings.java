/*
 * Reads and writes the user's choices in the private "settings" preference file, each under a
 * fixed key with a default for when it was never set.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumModule;

/** The user's settings, kept in shared preferences. */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Shared preferences are read live, so there is nothing to reload. */
    public void reload() {
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("DarkTheme", false);
    }

    public boolean isHideRead() {
        return preferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        // apply() changes the in-memory preferences at once and writes the file later, so a read
        // right after already sees the new value.
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public int getSortBy() {
        // Index into Database's sort orders: 0 newest first, 1 oldest first, 2 by title; Database
        // treats any other value as 0.
        return preferences.getInt("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        preferences.edit().putInt("SortBy", sortBy).apply();
    }

    public String getDefaultLayout() {
        return preferences.getString("DefaultLayout", "LIST");
    }

    public boolean isMarkUnreadOnStar() {
        return preferences.getBoolean("MarkUnreadOnStar", false);
    }

    public boolean shouldConfirmMarkAll() {
        return preferences.getBoolean("ConfirmMarkAll", true);
    }

    /** 1: a search icon in the action bar; 2: a search field under it. */
    public int getSearchMode() {
        return preferences.getInt("SearchMode", 1);
    }

    public String getForumUserName(ForumModule module) {
        // Keys carry the module id, e.g. module 7 uses ForumUserName7; returns null until a name
        // is saved.
        return preferences.getString("ForumUserName" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        preferences.edit().putString("ForumUserName" + module.moduleId, userName).apply();
    }

    public String getForumPassword(ForumModule module) {
        // Same per-module keying as the user name; null until a sign-in saves one.
        return preferences.getString("ForumPassword" + module.moduleId, null);
    }

    public void setForumPassword(ForumModule module, String password) {
        preferences.edit().putString("ForumPassword" + module.moduleId, password).apply();
    }
}
