/*
 * Runs the main screen. A RecyclerView shows either the home or the explore adapter, module and
 * feed screens are replaced into a content frame, and a bottom sheet shows one tapped item. Taps
 * on home rows open a module and taps on explore rows open a live preview. Both go through
 * showContent, which commits at once and then updates the screen through onContentFrameChanged.
 * That method also runs on every back-stack change, so the list shows exactly when the frame is
 * empty. Download broadcasts refresh the home data, and back presses close the sheet, then the
 * search, before leaving.
 */
package com.appyet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.leicester.news.football.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.callback.ActivityFragmentCallback;
import app.feed.core.FeedListTypes.DisplayType;
import app.feed.list.ExploreData;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeData;
import app.feed.list.ItemClickSupport;
import app.feed.list2.ExploreAdapter;
import app.feed.list2.HomeAdapter;
import app.forum.statistics.ForumBrowseHostFragment;

/**
 * The launcher screen: the home and explore lists, the module screens opened from them in
 * main_content_frame, and the item sheet (bottom_sheet_frame).
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.FeedItemOpenListener {
    public ApplicationContext appContext;
    public RecyclerView homeRecycler;
    public HomeData homeData;
    public HomeAdapter homeAdapter;
    public ExploreData exploreData;
    public ExploreAdapter exploreAdapter;
    public View bottomBar;
    /**
     * Set by the shown list through registerFragment and cleared when the content frame empties;
     * shownList only uses it while that fragment is resumed.
     */
    public Fragment registeredFragment;
    private BottomSheetBehavior<View> sheetBehavior;
    private ActivityFragmentCallback fragmentCallback;

    /**
     * Each broadcast on appContext.downloadAction refreshes the home data. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bottomBar = findViewById(R.id.bottom_bar);
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        // The item sheet starts hidden and opens only from openFeedItems.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        homeRecycler = findViewById(R.id.home_recycler);
        homeRecycler.setLayoutManager(new LinearLayoutManager(this));
        homeData = new HomeData(appContext);
        homeAdapter = new HomeAdapter(appContext, homeData, homeData.load(), R.layout.explore_home_list_item, false, appContext.theme.isDark());
        // Set after the adapter has been built from the data's first load.
        homeData.adapter = homeAdapter;
        exploreData = new ExploreData(appContext);
        // The explore adapter is built now but only attached when its bottom-bar button is tapped.
        exploreAdapter = new ExploreAdapter(appContext, exploreData, exploreData.load(), R.layout.explore_home_list_item);
        homeRecycler.setAdapter(homeAdapter);
        // One click listener serves both adapters; onListItemClick checks which one is attached.
        ItemClickSupport.from(homeRecycler).setOnItemClickListener((recyclerView, position, v) -> onListItemClick(position));
        findViewById(R.id.bottom_bar_home).setOnClickListener(v -> showList(homeAdapter));
        findViewById(R.id.bottom_bar_explore).setOnClickListener(v -> showList(exploreAdapter));
        findViewById(R.id.bottom_bar_all).setOnClickListener(v -> showContent(new FeedItemListFragment(), true, true));
        // Back presses and pops change the back stack, which re-runs the check that shows or hides
        // the list.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onContentFrameChanged);
        registerReceiver(changeReceiver, new IntentFilter(appContext.downloadAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(changeReceiver);
        super.onDestroy();
    }

    private void showList(RecyclerView.Adapter<?> adapter) {
        // Popping with a null name and the inclusive flag removes every back-stack entry, so any
        // content opened with a back-stack entry is gone and the list shows again.
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        homeRecycler.setAdapter(adapter);
    }

    private void onListItemClick(int position) {
        // Home rows open their module and explore rows preview their feed; a row without a module
        // or feed does nothing.
        if (homeRecycler.getAdapter() == homeAdapter) {
            Module module = homeAdapter.getItem(position).module;
            if (module != null)
                openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
        } else {
            Feed feed = exploreAdapter.getItem(position).feed;
            if (feed != null)
                openPreview(feed);
        }
    }

    /** Shows a module's screen in main_content_frame: the forum's, or the list of its items. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Only the type Forum gets the forum screen; every other type, null included, gets the
        // item list.
        Fragment fragment = "Forum".equals(type) ? new ForumBrowseHostFragment() : new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", type);
        args.putLong("ModuleId", moduleId);
        // The module type is also passed as the DisplayType argument, and HideTabStrip is set for
        // every module opened here.
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        showContent(fragment, addToBackStack, animate);
    }

    /** Shows a feed's items fetched live. */
    public void openPreview(Feed feed) {
        Fragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", feed.getLink());
        args.putString("PreviewTitle", feed.getTitle());
        ArrayList<String> images = new ArrayList<>();
        if (feed.getImageLink() != null)
            images.add(feed.getImageLink());
        // The list is empty when the feed has no image link.
        args.putStringArrayList("PreviewImages", images);
        fragment.setArguments(args);
        showContent(fragment, true, true);
    }

    /** Shows the module's screen anew in place of the current one. */
    public void reloadModule(boolean animate, boolean addToBackStack, long moduleId) {
        // A module missing from the database leaves the screen as it is. The argument order
        // (animate before addToBackStack) differs from openModule's.
        Module module = appContext.database.getModuleById(moduleId);
        if (module != null)
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, animate);
    }

    private void showContent(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // Runs the commit now so the frame already holds the new fragment when
        // onContentFrameChanged checks it. Without a back-stack entry the back-stack listener
        // never fires, so this direct call is what updates the screen.
        getSupportFragmentManager().executePendingTransactions();
        onContentFrameChanged();
    }

    /** The home or explore list shows while main_content_frame is empty. */
    private void onContentFrameChanged() {
        // While a fragment fills the frame only the list is hidden; the title and buttons are left
        // to that fragment.
        boolean home = getSupportFragmentManager().findFragmentById(R.id.main_content_frame) == null;
        homeRecycler.setVisibility(home ? View.VISIBLE : View.GONE);
        if (home) {
            // Back on the list: the title is reset, the up button dropped, search hidden, the
            // bottom bar brought back and the counts refreshed.
            registeredFragment = null;
            setActionBarTitle(getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            findViewById(R.id.app_bar_search).setVisibility(View.GONE);
            showBottomBar(null);
            refreshCount();
        }
    }

    /** The fragment that gets what this activity receives for the module screen shown. */
    public void setFragmentCallback(ActivityFragmentCallback callback) {
        fragmentCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the screen's fragment only if it set itself with setFragmentCallback.
        if (fragmentCallback != null)
            fragmentCallback.onActivityResult(requestCode, resultCode, data);
    }

    public void registerFragment(Fragment fragment) {
        registeredFragment = fragment;
    }

    /** A list is shown: the action bar gets its up button. */
    public void setFeedMode() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Runnable then) {
        // The callback runs right after the change, with no animation to wait for.
        bottomBar.setVisibility(View.GONE);
        if (then != null)
            then.run();
    }

    public void showBottomBar(Runnable then) {
        bottomBar.setVisibility(View.VISIBLE);
        if (then != null)
            then.run();
    }

    public boolean shouldShowImages() {
        return true;
    }

    /** The home list's modules changed (one was hidden, a download started). */
    public void refreshNavigation() {
        homeData.refresh();
    }

    /** The home list's unread counts changed. */
    public void refreshCount() {
        homeData.refresh();
    }

    private FeedItemListFragment shownList() {
        // Null unless the registered fragment is an item list that is resumed, so search counts as
        // closed in every other case.
        return registeredFragment instanceof FeedItemListFragment && registeredFragment.isResumed()
                ? (FeedItemListFragment) registeredFragment : null;
    }

    public boolean isSearchOpen() {
        FeedItemListFragment list = shownList();
        return list != null && list.searchMenuItem != null && list.searchMenuItem.isActionViewExpanded();
    }

    public void closeSearch(Runnable then, boolean animate) {
        // then runs whether or not a search was open.
        if (isSearchOpen())
            shownList().searchMenuItem.collapseActionView();
        if (then != null)
            then.run();
    }

    /** The search was left: the keyboard goes away. */
    public void dismissSearch() {
        View focus = getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Shows the tapped item in the sheet and marks it read. */
    @Override
    public void openFeedItems(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageNumber, boolean endReached, int position, Long moduleId) {
        // position indexes items directly, and a null entry such as a spacer row opens nothing.
        // Below, the description's HTML is reduced to trimmed plain text.
        FeedItem item = items.get(position);
        if (item == null)
            return;
        ((TextView) findViewById(R.id.sheet_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.sheet_date)).setText(item.getPubDate() == null ? "" : DateFormat.getDateTimeInstance().format(item.getPubDate()));
        ((TextView) findViewById(R.id.sheet_text)).setText(TextUtils.isEmpty(item.getDescription()) ? "" : android.text.Html.fromHtml(item.getDescription()).toString().trim());
        ((TextView) findViewById(R.id.sheet_link)).setText(item.getLink());
        // Items of a Preview list are left unread; other items are marked read both on the object
        // and in the database.
        if (!item.getIsRead() && displayType != DisplayType.Preview) {
            item.setIsRead(true);
            appContext.database.setRead(item, true);
        }
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onBackPressed() {
        // Back closes the open sheet first, then an open search (telling the list), and only then
        // goes back as usual.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (isSearchOpen()) {
            closeSearch(null, false);
            shownList().onSearchCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up button follows the same order as the back button.
        onBackPressed();
        return true;
    }
}
