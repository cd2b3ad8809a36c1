package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.core.FeedListTypes.DisplayType;
import app.feed.core.FeedListTypes.ScreenName;
import app.feed.data.ThemeHelper;
import app.feed.fetch.parser.AtomFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFetcher;
import app.feed.fetch.parser.RssFetcher;
import app.common.BackgroundTask;
import app.common.BackgroundTask.TaskStatus;
import app.common.IconTintHelper;
import app.feed.helper.NameFormatter;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.RefreshListener;
import app.feed.ui.FeedListCallbacks;
import app.feed.ui.MenuBottomSheetDialog;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.ErrorLogger;
import app.ui.sheet.menu.BottomSheetMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.leicester.news.football.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// feed item list控制器
public class FeedItemListFragment extends Fragment implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, FeedListCallbacks,
        LayoutPickerFragment.LayoutSelectListener {

    /**
     * Built with no Looper argument, so it posts to the thread that created the fragment;
     * onRefresh uses it to stop the swipe spinner one second after a pull.
     */
    public final Handler mainHandler = new Handler();

    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");

    /**
     * Views that belong to the hosting activity rather than this fragment's layout;
     * onActivityCreated looks up the first three by id, and onResume looks up appBarSearchView.
     */
    public TabLayout tabLayout;
    public RelativeLayout homeTabFrame;
    public TextView appBarSearchView;
    public AppBarLayout appBar;

    /**
     * When it has a layout manager, that manager is a GridLayoutManager built by
     * configureLayoutOf, and several methods cast to that type without checking.
     */
    public ObservableRecyclerView recyclerView;

    /**
     * Replaced each time configureLayoutOf runs with insertPlaceholders true, and set to null by
     * the sort dialog so the next reload builds a fresh one; ReloadTask gives its list a null at
     * index 0, so a count of 1 means no items.
     */
    public FeedItemAdapter adapter;
    public TextView emptyView;

    /**
     * Rebuilt by setupScrollListener for every new layout manager, because each listener is bound
     * to the manager it was created with; its onLoadMore starts LoadMoreTask.
     */
    public EndlessScrollListener scrollListener;

    /**
     * The hosting activity, cast in onAttach; openItem hands it the loaded list and the paging
     * state when a row is tapped.
     */
    public FeedItemOpenListener listener;

    /**
     * Set from the "DisplayType" argument in onActivityCreated and left as All without one; every
     * loading task switches on it to pick its query.
     */
    public DisplayType displayType;
    /**
     * Looked up from modulesById by moduleId in each ReloadTask, replaced by a bare Module for a
     * preview, and null when no module matches; configureLayoutOf and the menus read its layout
     * and type.
     */
    public Module module;

    /**
     * Stays null only when the arguments carry no "DisplayType"; otherwise onActivityCreated sets
     * it from "ModuleId".
     */
    public Long moduleId = null;
    /**
     * Starts at -1 so the first recorded orientation never matches; onActivityCreated records the
     * real value, and onResume and onConfigurationChanged compare against it to detect a rotation.
     */
    public int orientation = -1;
    /**
     * Null until onCreateOptionsMenu runs, which is why onQueryTextSubmit and onPause check it
     * before collapsing the action view.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Both flags go through saved instance state under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING and are restored in onActivityCreated.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    /**
     * Filled from the Preview arguments; ReloadTask fetches previewLink, and the first entry of
     * previewImages becomes the image link of the synthetic feed built for the preview.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    /**
     * Rebuilt by ReloadTask on its background thread and passed to every new FeedItemAdapter;
     * feedsById is also published to feedCache.feedsById.
     */
    public Hashtable<Long, Module> modulesById;
    public Hashtable<Long, Feed> feedsById;

    /**
     * Counts beginRefresh calls since the last scheduleHideRefresh; the spinner appears only if
     * this is still positive 500 ms after a task begins, and any finishing task resets it to zero
     * rather than decrementing it.
     */
    public int pendingRefreshes = 0;

    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * After a reload this is the number of real items before placeholders and the header are
     * added; after a page is appended it is the adapter's full count.
     */
    public int loadedCount = 0;
    /**
     * Size of the first page: 50, or the adapter's current count when it already holds more, so a
     * reload fetches at least as many rows as were on screen. LoadMoreTask offsets each page past
     * this size.
     */
    public long pageSize;
    /**
     * Reset to 0 by ReloadTask; LoadMoreTask increments it before querying, so the first extra
     * page uses offset pageSize and the second pageSize + 50.
     */
    public int pageNumber = 0;
    public String searchTerm;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged;
     * scrollToSavedPosition consumes it and always clears it, so it drives at most one scroll.
     */
    public Long lastFeedItemId;
    /**
     * Layout-manager state saved on pause, on rotation and in onSaveInstanceState; the next
     * GridLayoutManager built by configureLayoutOf applies it once and then clears it.
     */
    public Parcelable savedListState;

    /**
     * Each task field guards against a second run of the same kind: a new task starts only when
     * the field is null or the old task has finished.
     */
    public LoadMoreTask loadMoreTask = null;
    public RefreshItemsTask refreshTask;
    public ReloadTask reloadTask;

    public ApplicationContext appContext;
    /**
     * Defaults to true, both here and when the arguments lack "HideTabStrip"; when true,
     * onActivityCreated hides the activity's tab strip.
     */
    public boolean hideTabStrip = true;
    /**
     * Once true, LoadMoreTask skips its query; it is set when a page comes back shorter than 50
     * rows or empty, and only ReloadTask clears it.
     */
    public boolean endReached = true;
    public SearchView searchView;
    public MainActivity mainActivity;

    /**
     * All three values are converted from dp to pixels in onCreate; the column calculations read
     * spacing.
     */
    public int itemMinWidth;
    public int spacing;
    public int smallSpacing;

    /**
     * Set in onPause and cleared in onResume after refreshItemStates runs, so only a return from
     * pause triggers a state refresh; the first resume after onActivityCreated does not.
     */
    public boolean paused = false;
    /**
     * Carries only the download-state poll; onPause clears every callback on it with
     * removeCallbacksAndMessages(null).
     */
    public Handler delayHandler = new Handler();

    /**
     * A new instance is registered in each onResume and unregistered in onPause; the two calls
     * must stay paired.
     */
    public DownloadReceiver downloadReceiver;

    /**
     * Casts the application to ApplicationContext and the activity to MainActivity, so any other
     * host fails here with ClassCastException. Paging is reset so a recreated fragment starts at
     * page 0 with no saved scroll target, and settings are reloaded before the options menu is
     * built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        this.pageNumber = 0;
        this.endReached = false;
        lastFeedItemId = null;

        this.setHasOptionsMenu(true);
        appContext.settings.reload();

        // Picks 150 dp on tablets and 130 dp elsewhere and converts the value to pixels; at
        // density 2 a tablet gets 300 px.
        this.itemMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        this.spacing = DisplayUtils.dpToPx(appContext, 0);
        this.smallSpacing = DisplayUtils.dpToPx(appContext, 2);
    }

    /**
     * Runs only for context menus that carry AdapterContextMenuInfo; any other menu info, or any
     * lookup failure, is logged and leaves the menu without this fragment's entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem feedItem = getFeedItem(toAdapterPosition(info.position));
            // Header and placeholder rows hold null, so long-pressing them gets no context menu.
            if (feedItem == null) return;

            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            // Filled by ReloadTask, which matches each feed to its metadata by Guid; a feed with
            // no metadata has no entry here.
            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // Delete is shown unless the feed's metadata forbids it; feeds without metadata always
            // show it.
            if (metadataModuleFeed != null)
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            else
                deleteItem.setVisible(true);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Maps each context-menu id to the matching task. Unknown ids, and any exception raised while
     * starting a task, fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toAdapterPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                startToggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                startToggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                startTogglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns its argument unchanged: list positions and adapter indexes are the same numbers
     * here, including the null header at index 0.
     */
    public final int toAdapterPosition(int position) {
        return position;
    }

    /**
     * Marks the item deleted in memory before starting the task, so a second request for the same
     * item is ignored while the first is still running; DeleteItemTask runs with undo offered.
     */
    public void deleteItemAt(final int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL; an item already
     * queued, running or finished is left alone, and nothing happens when the download manager
     * singleton is missing.
     */
    public void downloadMediaAt(final int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;

        if (ExoDownLoadManger.getSingle() == null) return;

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            // The feed item id becomes the download request id; collectDownloadIds later parses
            // these ids back into Long values.
            exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4",
                    new DefaultRenderersFactory(getContext()));
            // The snackbar stays up for 6000 ms and is styled by the current theme before it is
            // shown.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.theme.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Returns null for the header at index 0 and for placeholder rows, so every caller checks the
     * result before using it.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItemAt(position);
    }

    /**
     * Puts the suggestion text into the search view with submit true, which sends it through
     * onQueryTextSubmit like a typed query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves keyboard selection of suggestions to SearchView's default
        // handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets SearchView update itself as the text changes; results are produced
        // only on submit.
        return false;
    }

    /**
     * Records the query in recent suggestions, then replaces the content frame with a new instance
     * of this fragment in Search mode on the back stack, so Back returns to the current list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Context context = getActivity();
        // The authority and mode passed here must match the app's suggestion provider for the
        // saved query to show up later as a suggestion.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, context.getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedItemListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // Only a non-null moduleId is forwarded, so a search started from an unscoped list carries
        // no "ModuleId" key.
        if (moduleId != null)
            args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // A retained instance keeps its fields, including the adapter, through activity
        // re-creation; onActivityCreated then reuses that adapter instead of reloading.
        fragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the replacement go through even after the activity has
        // saved its state, at the cost of losing it if the activity is then recreated.
        ft.commitAllowingStateLoss();
        // Collapses the toolbar search after the new list is committed so the action view does not
        // stay open over the results.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and iconify itself as usual.
        return false;
    }

    @Override
    public void onSearchCollapsed() {

        // Lets the activity tear down its own search UI when the search collapses.
        mainActivity.dismissSearch();

    }

    @Override
    public boolean onBackPressed() {
        // Returns false so the host does its normal back handling.
        return false;
    }

    /**
     * The suggestion adapter's item at a position is a Cursor moved to that row; the text shown
     * for the suggestion is read from SUGGEST_COLUMN_TEXT_1.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Each start helper only creates and starts a task, logging any failure; the task itself reads
     * the item at the position in onPreExecute.
     */
    public final void startTogglePlayed(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void startToggleStar(final int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void startToggleRead(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Unlike the toggle helpers, this start is not wrapped in a try block.
     */
    public final void startGoToChannel(final int position) {
        new GoToChannelTask(position).execute();
    }

    /**
     * ScrollState.UP hides the activity's bottom bar together with the player bar, and DOWN shows
     * both; each change happens only when the bottom bar is not already in that state, and any
     * other state changes nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.playerManager.hideBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.playerManager.showBar();
            }
        }
    }


    /**
     * Left empty; the bars react only to the up or cancel event above.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stores the list position saved under LIST_STATE_KEY; it is applied when configureLayoutOf
     * next builds a GridLayoutManager. This runs after onActivityCreated, so when that call
     * started an asynchronous reload, the manager built in ReloadTask.onPostExecute picks up this
     * state.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");


        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Offset in pixels for the swipe spinner: 48 dp in landscape and 56 dp in portrait, plus 46 dp
     * more when the fragment is nested in a parent fragment. A nested portrait list at density 3
     * gets 102 × 3 = 306 px.
     */
    public int getRefreshOffset() {
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null)
                return DisplayUtils.dpToPx(appContext, 94);
            else
                return DisplayUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null)
                return DisplayUtils.dpToPx(appContext, 102);
            else
                return DisplayUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * Main setup once the activity exists: looks up views, reads arguments, restores flags and
     * either reloads or reuses the retained adapter. The whole body is in one try, so a failure
     * part way through is logged and leaves the fragment partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();

            appBar = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            // Only the empty-view text colour follows the theme here; the list background is set
            // per layout in configureLayoutOf.
            if (appContext.theme.isDark())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            // Fixed size tells RecyclerView that item changes never resize it, so adapter updates
            // skip a full layout pass of the parent.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // The pool comes from the application, so item views can be reused across instances of
            // this fragment, such as a search opened over a module list.
            recyclerView.setRecycledViewPool(appContext.sharedViewPool);

            swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Only these child views can start the pull, which lets the gesture work both on the
            // list and on the empty-state view.
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arg = getArguments();
            // Without arguments, or without a "DisplayType" key, the fragment shows all items.
            if (arg != null && arg.containsKey("DisplayType")) {
                String displayString = arg.getString("DisplayType");
                // Bundle.getLong returns 0 when the key is missing, so once a DisplayType is
                // given, moduleId is never null here even without "ModuleId".
                this.moduleId = arg.getLong("ModuleId");

                if (displayString.equals("Module"))
                    this.displayType = DisplayType.Module;
                else if (displayString.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    this.searchTerm = arg.getString("SearchTerm");
                } else if (displayString.equals("FeedQuery"))
                    this.displayType = DisplayType.FeedQuery;
                else if (displayString.equals("Feed"))
                    this.displayType = DisplayType.Module;
                else if (displayString.equals("FeedGroup"))
                    this.displayType = DisplayType.FeedGroup;
                else if (displayString.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    this.previewLink = arg.getString("PreviewLink");
                    this.previewTitle = arg.getString("PreviewTitle");
                    this.previewImages = arg.getStringArrayList("PreviewImages");
                } else if (displayString.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayString.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }

            } else
                this.displayType = DisplayType.All;

            // A missing key defaults to hiding the tab strip, the same as an explicit true.
            if (arg != null && arg.containsKey("HideTabStrip")) {
                this.hideTabStrip = arg.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (hideTabStrip)
                mainActivity.setTabStripVisibility(View.GONE);


            // Hosted inside TabHostFragment the activity keeps its current mode; anywhere else
            // this fragment switches it to feed mode.
            if (!(getParentFragment() instanceof TabHostFragment))
                mainActivity.setFeedMode();

            // Each flag is restored only when saved state holds its key, so the field defaults
            // above survive a first start.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            this.appContext.analytics.trackScreen("FeedArticleList");
            // Records the orientation the view was built for, so onResume can notice a rotation
            // that happened while paused.
            this.orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means a fresh instance and triggers an asynchronous reload. A
            // retained instance keeps its adapter, and only needs a layout manager and visibility
            // for the new view.
            if (adapter == null)
                reloadItems();
            else {
                // With insertPlaceholders false the adapter is kept; a GridLayoutManager is built
                // only because the new RecyclerView has none.
                configureLayoutOf(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            this.paused = false;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Scrolls so the item with lastFeedItemId sits `column` positions lower than the top, which is
     * one row for grids. An item at index 40 with column 6 scrolls to position 34. The loop does
     * not stop at the first match, and the finally block clears lastFeedItemId even when scrolling
     * fails.
     */
    public final void scrollToSavedPosition(int column) {
        try {
            if (lastFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItemAt(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(lastFeedItemId)) {
                        int position = i - column;
                        recyclerView.getLayoutManager().scrollToPosition(position);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            lastFeedItemId = null;
        }
    }

    /**
     * The host activity must implement FeedItemOpenListener; otherwise the cast fails and a
     * ClassCastException naming the context is thrown.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            this.listener = (FeedItemOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FeedItemOpenListener");
        }
    }

    /**
     * Called only when the activity handles configuration changes itself. It remembers the first
     * fully visible item, and on a real orientation change it saves scroll state, drops the layout
     * manager and re-spaces placeholders, because their positions depend on the column count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Applies the theme to the activity again before the list is rebuilt.
            ThemeHelper.apply(getActivity());

            // Try to keep track of last most visible feeditem
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = adapter.getItemAt(position);
                if (feedItem != null)
                    lastFeedItemId = feedItem.getFeedItemId();
            }

            // Other configuration changes, such as size or theme changes without a rotation, skip
            // the rebuild below.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                // Save old list state
                if (recyclerView != null && recyclerView.getLayoutManager() != null)
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();

                // Dropping the manager makes the configureLayoutOf call below build a new
                // GridLayoutManager with the span count for the new width.
                recyclerView.setLayoutManager(null);

                // Re-insert placeholders for the new orientation
                if (this.adapter != null && this.adapter.getItems() != null && !appContext.showAds) {
                    // Passing true removes every null, including the header at index 0, which is
                    // why the next line puts the header back.
                    insertPlaceholders(this.adapter.getItems(), true, false);
                    this.adapter.getItems().add(0, null);
                }

            }

            // Runs on every configuration change, but builds a new layout manager only when the
            // one above was dropped.
            configureLayoutOf(false, null, false, false);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Always returns the superclass result, even for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_hide_read:
                // Hide and show read change the setting and then reload, so the query runs again
                // with the new filter.
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_delete_all:
                confirmDelete(false);
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_deleteallread:
                confirmDelete(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the option menu and wires the toolbar search; failures after inflation are logged
     * and leave the menu without the search setup.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Only search mode 1 forces the search item visible; other modes keep the visibility
            // from the menu resource, and mode 2 uses the app-bar search view set up in onResume
            // instead.
            if (appContext.settings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();

            // Picks the icon tint from the text colour that contrasts with the action bar
            // background: white when white reads best, otherwise grey600.
            if (ColorUtils.getContrastColor(appContext.theme.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTintHelper.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTintHelper.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Adjusts visibility each time the menu is shown: preview mode hides every listed action
     * except layout. Other modes show show-read or hide-read from the current setting, then let
     * the metadata switches override that choice and the delete and layout items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        if (this.displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);

            // Exactly one of the pair is visible: show read when read items are hidden, hide read
            // when they are shown.
            if (appContext.settings.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            // Unsubscribe is hidden in every mode here, so confirmUnsubscribe cannot be reached
            // from this menu.
            unsubscribe.setVisible(false);
            // Layout is offered only when moduleId is set, which includes the 0 that a missing
            // "ModuleId" produces.
            layout.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the root view gets no layout params from a container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Order matters: the fragment is registered with the activity and the adapter marked active
     * before the UI is refreshed, then the receiver, the bottom-sheet callback and the download
     * poll are started. onPause undoes each of these.
     */
    @Override
    public void onResume() {

        super.onResume();

        this.mainActivity.registerFragment(this);

        if (adapter != null)
            adapter.setActive(true);

        // Shown on every resume while read items are hidden, not only after the setting changes.
        if (appContext.settings.isHideRead())
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();

        setMenuVisibility(true);
        // Expands the app bar so a toolbar collapsed by an earlier scroll is fully shown again.
        appBar.setExpanded(true);

        //关闭搜索框
        if (mainActivity.isSearchOpen()) {
            mainActivity.closeSearch(null, false);
        }

        this.appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Search hosts and previews never show the app-bar search box; elsewhere, tapping it
        // expands the toolbar search item, and only search mode 2 makes it visible.
        if (getParentFragment() instanceof SearchHostFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });

                // 是否显示bar上的搜索按钮
                if (appContext.settings.getSearchMode() == 2)
                    appBarSearchView.setVisibility(View.VISIBLE);
                else
                    appBarSearchView.setVisibility(View.GONE);
            }
        }

        registerDownloadReceiver();
        appContext.screenTracker.trackScreenView(ScreenName.FeedArticleView);
        // Covers a rotation that happened while the fragment was not resumed: the current scroll
        // state is saved, and configureLayoutOf builds a new manager only if none is set.
        if (this.orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null)
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            configureLayoutOf(false, null, false, false);
            this.orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateActionBarTitle();
        // True only after onPause, so item states are rechecked against the database when the user
        // comes back, for example after reading items elsewhere.
        if (this.paused) {
            this.refreshItemStates();
            this.paused = false;
        }


        // The bottom sheet frame's behavior must be a BottomSheetBehaviorEx or this cast fails;
        // the callback is removed in onPause, so only the resumed list reacts to the sheet.
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(this.bottomSheetCallback);

        // 启动定时更新异步，更新下载状态
        delayHandler.postDelayed(downloadStateUpdater, 1000);

        // 根据是否显示toolbar设置位置
        int offset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        // The spinner starts at the start margin plus the refresh offset and ends at the end
        // margin plus the same offset; a start margin of 10 px, an end margin of 60 px and an
        // offset of 168 px give 178 and 228 px.
        int offsetEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int refreshOffset = getRefreshOffset();

        swipeRefreshLayout.setProgressViewOffset(false, offset + refreshOffset, refreshOffset + offsetEnd);


        // Ads
        if (!appContext.showAds) {
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Reloads the list whenever the activity's bottom sheet settles hidden or collapsed; sliding
     * and other states do nothing, and reloadItems ignores the call while a reload is running.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Posted on delayHandler; the first run comes from onResume and every later run is scheduled
     * by updateDownloadStates itself.
     */
    public final Runnable downloadStateUpdater = new Runnable() {
        @Override
        public void run() {
            updateDownloadStates();
        }
    };

    /**
     * Checks only the rows on screen. It copies download state and percentage from the tracker
     * into each item, and notifies the adapter with the item as payload only when something
     * differs, so unchanged rows are not rebound each second. Header, placeholder and negative-id
     * rows are skipped.
     */
    public final void updateDownloadStates() {
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // With no layout manager the method returns early, but the finally block still
            // schedules the next run.
            if(layoutManager == null) return;

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            for(int i = first; i <= last; i++) {
                FeedItem item = adapter.getItemAt(i);
                if(item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;

                if(item.getEnclosureLink() != null && exoDownloadTracker != null) {
                    Download download = exoDownloadTracker.getDownload(item.getMediaUrl());

                    if(download != null) {
                        if(item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: "+i);
                        }
                    } else {
                        // Items with no tracked download are set to -1, unless they already hold
                        // -2 or -1, so the cell is notified once rather than every tick.
                        if(item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: "+i);
                        }
                    }
                }

                // Notifies when the item's playing flag disagrees with the app's current playing
                // id in either direction. This method changes neither isPlaying nor playState, so
                // the same mismatch notifies again on every tick until something else updates
                // them.
                if((!item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingId)) ||
                   (item.isPlaying && !item.getFeedItemId().equals(appContext.currentPlayingId))) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: "+i);
                }

                // 更新播放状态
                if(item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingId) && item.playState != appContext.currentPlayState) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: "+i);
                }

            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // This reschedules itself every second as long as the fragment has a view, also when
            // the list has no layout manager yet. The first run is posted from onResume, and
            // onPause removes the pending one from delayHandler.
            if (getView() != null)
                delayHandler.postDelayed(downloadStateUpdater, 1_000);
        }
    }

    /**
     * Called by DownloadReceiver when a broadcast arrives; a list that is not visible skips the
     * reload.
     */
    @Override
    public void onStatus(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Creates a new receiver for appContext.downloadAction on each call and registers it on the
     * activity, so each call must be matched by one unregisterDownloadReceiver.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Mirrors onResume: the adapter is made inactive, the receiver unregistered, search collapsed,
     * scroll state saved, the download poll stopped and the bottom-sheet callback removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.setActive(false);

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();

        // Makes the next onResume run refreshItemStates.
        this.paused = true;

        // 停止异步
        delayHandler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(this.bottomSheetCallback);
    }

    public final void unregisterDownloadReceiver() {
        // Unregistering a receiver that is not currently registered throws
        // IllegalArgumentException, so this must follow a matching registerDownloadReceiver.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Writes the two pause flags and, when a layout manager exists, its state under
     * LIST_STATE_KEY, which onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        savedInstanceState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            savedInstanceState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Clean up recyclerview
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the application-wide cache before the superclass handles the callback.
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Called by LayoutPickerFragment with the chosen layout string. The layout is stored on the
     * module, placeholders are re-spaced for the new layout when ads are off, and a new adapter
     * and a forced new layout manager are built over the same item list.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.showAds) {
            // Passing true strips every null, including the header, so the header is added back at
            // index 0 next.
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        // Detaching both adapter and manager first means configureLayoutOf sees an empty
        // RecyclerView and attaches fresh objects.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        configureLayoutOf(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splices null rows into items: after `offset` items and then after every `step` items.
     * One-column LIST with 50 items inserts at 1, 12, 23, 34 and 45 (each insert grows the list),
     * and the header later shifts these by one. With removePlaceholders true, every existing null,
     * including the header, is removed first. With removeSpaces true (and no removal), spacing
     * continues from the adapter's current list, so a new page keeps the rhythm.
     */
    public final void insertPlaceholders(List<FeedItem> items, boolean removePlaceholders, boolean removeSpaces) {
        // Remove existing placeholders
        if (removePlaceholders) {
            for (Iterator<FeedItem> itr = items.iterator(); itr.hasNext(); ) {
                FeedItem item = itr.next();
                if (item == null)
                    itr.remove();
            }
        }

        // 获取屏幕宽度
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp: widthPixels divided by density, so 1440 px at density 3.5 gives
        // about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        // With spacing at 0 px, a width of 660 dp or more gives 2 columns and anything narrower
        // gives 1; the 980 dp test also yields 2. Example: 411 dp gives 1 column, 800 dp gives 2.
        int columnCount = 1;
        if (getActivity() != null) {
            columnCount = 1;
            if (dpWidth >= ((spacing * 2) + 640 + 20))
                columnCount = 2;
            if (dpWidth >= ((spacing * 2) + 960 + 20))
                columnCount = 2;
        }

        // Insert placeholder to array
        int step = 10;
        int offset = columnCount;

        if (module != null) {
            // A module with no layout takes the default from settings and keeps it, so later calls
            // see the same layout string.
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // For grids, offset equals the span count configureLayoutOf uses, so the first
                // placeholder follows one full row and later ones every five rows: one column
                // gives offset 3 and step 15. TILE has 2 spans per column, so offset 2 and step
                // 10.
                offset = columnCount * 3;
                step = offset * 5;
                if (module.getLayout().equals("TILE")) {
                    columnCount = columnCount * 2;
                    step = columnCount * 5;
                    offset = columnCount;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        step = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        step = columnCount * 5;
                    }

                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        step = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        step = columnCount * 5;
                    }
                }
                // Magazine layouts multiply columns by 2 or 3 for X2 and X3, and step is five rows
                // of that width; plain and FLAT keep step 10. One-column X3 gives offset 3 and
                // step 15.
                offset = columnCount;
            }
        }

        // Each inserted placeholder shifts the following items by one
        if (!removePlaceholders && removeSpaces) {
            int itemsLength = adapter.getItems().size();
            // Number of items after the last placeholder in the shown list, given the header at 0
            // and placeholders at offset+1, offset+1+(step+1), and so on. For a one-column LIST of
            // 56 rows this is (56 − 1 − 2) % 11 = 9.
            int itemsSincePlaceholder = (itemsLength - offset - 2) % (step + 1);

            if (items != null) {
                // Starts at step minus that count, so the first new placeholder completes the
                // interrupted group: continuing the example, 10 − 9 = 1, one item into the new
                // page.
                for (int i = step - itemsSincePlaceholder; i <= items.size(); i += step + 1) {
                    items.add(i, null);
                }
            }

        } else {
            if (items != null) {
                for (int i = offset; i <= items.size(); i += step + 1) {
                    items.add(i, null);
                }
            }
        }

    }

    /**
     * Long-press menu, shown as a bottom sheet. It does nothing without a module, in preview mode,
     * on header and placeholder rows, and for media items when the download manager singleton is
     * missing. Entries that don't apply are collected into hiddenList before the menu resource is
     * inflated.
     */
    public final void showItemMenu(final int position) {
        if (module == null) return;
        if (this.displayType == DisplayType.Preview) return;

        final FeedItem feedItem = getFeedItem(toAdapterPosition(position));
        if (feedItem == null) return;

        MetadataModuleFeed metaData = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
        int dialogTheme = appContext.theme.isDark() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), dialogTheme);
        BottomSheetMenu menuView = new BottomSheetMenu(getActivity(), BottomSheetMenu.Style.LIST, null, new BottomSheetMenu.ItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each click dismisses the sheet first and then acts; unknown ids are still
                // reported as handled.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    startToggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    startToggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    startGoToChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    startTogglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItemAt(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadMediaAt(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    // The three download actions go through the player manager, then rebind just
                    // this item's cell.
                    appContext.playerManager.removeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.playerManager.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.playerManager.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                }
                return true;
            }
        }, appContext.theme.isDark());

        ArrayList<Integer> hiddenList = new ArrayList<Integer>();
        // Delete is hidden when the feed's metadata or the global setting forbids it. Items whose
        // feed has no metadata follow the global setting alone.
        if ((metaData != null && !metaData.IsAllowDelete) || !appContext.metadata.MetadataSetting.IsAllowDelete)
            hiddenList.add(R.id.feeditem_context_menu_delete);

        // Go to channel appears only for FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup"))
            hiddenList.add(R.id.feeditem_context_menu_goto_channel);

        // Hide the download entries that don't apply to the item's download state
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
            // Result by state: no download shows only the download entry; downloading shows pause
            // and delete; failed, stopped or queued show resume and delete; completed shows delete
            // only. Any other state shows resume, pause and delete.
            if (download == null) {
                hiddenList.add(R.id.menu_resume);
                hiddenList.add(R.id.menu_pause);
                hiddenList.add(R.id.menu_delete);
            } else {
                hiddenList.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenList.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED ||
                        download.state == Download.STATE_STOPPED ||
                        download.state == Download.STATE_QUEUED) {
                    hiddenList.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenList.add(R.id.menu_resume);
                    hiddenList.add(R.id.menu_pause);
                }
            }

        } else {
            hiddenList.add(R.id.menu_resume);
            hiddenList.add(R.id.menu_pause);
            hiddenList.add(R.id.menu_delete);
            hiddenList.add(R.id.menu_media_download);
            hiddenList.add(R.id.feeditem_context_menu_toggle_played);
        }

        // Stays true for items without an enclosure, so menu_download is offered only for an
        // enclosure the tracker does not know yet; this is a separate id from menu_media_download.
        boolean isDownloaded = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            if (exoDownloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
                isDownloaded = false;
            }
        }

        if (isDownloaded) {
            hiddenList.add(R.id.menu_download);
        }

        // The global podcast-download switch hides all four download entries, whatever was decided
        // above.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenList.add(R.id.menu_resume);
            hiddenList.add(R.id.menu_pause);
            hiddenList.add(R.id.menu_delete);
            hiddenList.add(R.id.menu_media_download);
        }

        menuView.inflate(R.menu.feeditem_context_menu, hiddenList);
        if (appContext.theme.isDark()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Skipping collapsed and forcing expanded opens the whole menu at once, and a
                // downward drag dismisses it without stopping half-open.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });
        dialog.setContentView(menuView);
        // The sheet can be closed by tapping outside it or by the back key.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Does nothing until onResume has found the app-bar search view. The title is the search term
     * when present, else the preview title, else the module name formatted by NameFormatter;
     * exceptions without a message are not logged.
     */
    public void updateActionBarTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setActionBarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setActionBarTitle(previewTitle);
                } else {
                    if (module != null) {
                        String name = NameFormatter.format(appContext, module.getName());
                        mainActivity.setActionBarTitle(name);
                    }
                }

            }
        } catch (Exception e) {
            if (e.getMessage() != null)
                ErrorLogger.log(e);
        }
    }

    public void refreshItemStates() {
        try {
            // A call while a refresh is running is dropped rather than queued; the task clears
            // this field when it finishes.
            if (refreshTask == null || refreshTask.getStatus() == TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // Reload items from database
    public void reloadItems() {
        // Same guard as refreshItemStates, so a reload asked for mid-reload is dropped and later
        // changes show up only on the next reload.
        try {
            if (reloadTask == null || reloadTask.getStatus() == TaskStatus.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // Configure layout based on settings and display type
    public final void configureLayoutOf(boolean insertPlaceholders, List<FeedItem> feedItems, boolean removePlaceholders, boolean forceNewLayoutManager) {
        // Calculate number of columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Same width-in-dp and 660 dp column rule as insertPlaceholders; the two must stay in step
        // or placeholders stop lining up with rows.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        int columnCount = 1;
        if (getActivity() != null) {
            columnCount = 1;
            if (dpWidth >= ((spacing * 2) + 640 + 20))
                columnCount = 2;
            if (dpWidth >= ((spacing * 2) + 960 + 20))
                columnCount = 2;
        }

        // Each layout branch sets the background, picks item layouts and a span count, and with
        // insertPlaceholders true builds a new adapter over feedItems. A GridLayoutManager is
        // built only when none exists or forceNewLayoutManager is true. removePlaceholders asks
        // for a scroll back to lastFeedItemId after that. A missing module or an unknown layout
        // falls through to the default list at the end.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.theme.isDark())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // Spans per row: three per column for GRID and GRID_COMPACT, two for TILE. An 800
                // dp screen has 2 columns, so GRID gets 6 spans and TILE 4, and the adapter
                // receives that count plus 1.
                int rowCount = columnCount * 3;
                int layoutId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                    rowCount = columnCount * 2;
                }

                if (insertPlaceholders) {
                    this.adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutId, -1, DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.shouldShowImages(), rowCount + 1);
                    this.adapter.setHasStableIds(false);
                }
                // Keeping an existing manager avoids losing scroll position when only the
                // adapter's data changes.
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int spanCount = rowCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, rowCount);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                                   @Override
                                                                   public int getSpanSize(int position) {
                                                                       // View types -2, -1 and 0 fill the whole row; every
                                                                       // other row takes one span, so a 6-span grid shows
                                                                       // six items side by side.
                                                                       if (adapter == null) return 1;
                                                                       int type = adapter.getItemViewType(position);
                                                                       // These view types span the whole row
                                                                       if (type == -2) {
                                                                           return spanCount;
                                                                       } else if (type == -1) {
                                                                           return spanCount;
                                                                       } else if (type == 0) {
                                                                           return spanCount;
                                                                       } else {
                                                                           return 1;
                                                                       }

                                                                   }
                                                               }
                    );

                    // Restore if there's any saved state
                    if (savedListState != null) {
                        // The saved state is applied once and cleared, so a later rebuild does not
                        // jump back to an old position.
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);
                    // Listener, decorations and click handlers are reattached for every new
                    // manager, because the scroll listener is bound to the manager it was created
                    // with.
                    setupScrollListener();
                    clearItemDecorations();
                    getRefreshOffset();
                    attachItemListeners();
                    if (removePlaceholders)
                        scrollToSavedPosition(rowCount);
                }

                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.theme.isDark())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.card_background_light);

                // LIST and LIST_RICH use one span per column, so one column on phones and two at
                // 660 dp and wider.
                int layoutId = R.layout.feeditem_list_item_classic_rich;
                if (module.getLayout().equals("LIST_RICH"))
                    layoutId = R.layout.feeditem_list_item_classic_rich_ex;

                if (insertPlaceholders) {
                    this.adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.shouldShowImages(), columnCount + 1);
                    this.adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int spanCount = columnCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                                   @Override
                                                                   public int getSpanSize(int position) {
                                                                       if (adapter == null) return 1;
                                                                       int type = adapter.getItemViewType(position);
                                                                       // The same three full-row view types as in the grid
                                                                       // branch; here the full row is one or two spans.
                                                                       if (type == -2) {
                                                                           return spanCount;
                                                                       } else if (type == -1) {
                                                                           return spanCount;
                                                                       } else if (type == 0) {
                                                                           return spanCount;
                                                                       } else {
                                                                           return 1;
                                                                       }
                                                                   }
                                                               }

                    );

                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getRefreshOffset();
                    attachItemListeners();
                    if (removePlaceholders)
                        scrollToSavedPosition(0);
                }

                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.theme.isDark())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                int layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                int threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                // Magazine span counts: columns for plain and FLAT, two per column for X2 and
                // three per column for X3; a one-column X3 magazine has 3 spans and the adapter
                // receives 4.
                int rowCount = columnCount;
                // FLAT variants share one item layout; only X3 switches to its own layout for both
                // single and three-image rows.
                if (module.getLayout().contains("FLAT")) {
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        rowCount = columnCount * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        rowCount = columnCount * 3;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        rowCount = columnCount * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        threeImagesLayoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        rowCount = columnCount * 3;
                    }
                }

                if (insertPlaceholders) {
                    this.adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutId, threeImagesLayoutId, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.shouldShowImages(), rowCount + 1);
                    this.adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int spanCount = rowCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, rowCount);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                                   @Override
                                                                   public int getSpanSize(int position) {
                                                                       if (adapter == null) return 1;
                                                                       int type = adapter.getItemViewType(position);
                                                                       // Full-row view types span the whole magazine row,
                                                                       // other rows take one span.
                                                                       if (type == -2) {
                                                                           return spanCount;
                                                                       } else if (type == -1) {
                                                                           return spanCount;
                                                                       } else if (type == 0) {
                                                                           return spanCount;
                                                                       } else {
                                                                           return 1;
                                                                       }
                                                                   }
                                                               }

                    );

                    // Restore if there's any saved state
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getRefreshOffset();
                    attachItemListeners();
                    if (removePlaceholders)
                        scrollToSavedPosition(1);
                }

                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.theme.isDark())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // CARD_FLAT has one span per column, like the lists, with a separate layout for
                // three-thumbnail rows.
                int layoutId = R.layout.feeditem_list_item_classic_nice_flat_stroke;

                if (insertPlaceholders) {
                    this.adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutId, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.shouldShowImages(), columnCount + 1);
                    this.adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int spanCount = columnCount;
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                                   @Override
                                                                   public int getSpanSize(int position) {
                                                                       if (adapter == null) return 1;
                                                                       int type = adapter.getItemViewType(position);
                                                                       // Full-row types span all columns; everything else
                                                                       // takes a single column.
                                                                       if (type == -2) {
                                                                           return spanCount;
                                                                       } else if (type == -1) {
                                                                           return spanCount;
                                                                       } else if (type == 0) {
                                                                           return spanCount;
                                                                       } else {
                                                                           return 1;
                                                                       }
                                                                   }
                                                               }

                    );

                    // Restore if there's any saved state
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getRefreshOffset();
                    attachItemListeners();
                    if (removePlaceholders)
                        scrollToSavedPosition(1);
                }

                return;
            }
        }

        // Fallback for a missing module or a layout string matching none of the branches above.
        int layoutId = R.layout.feeditem_list_item_classic_nice;

        if (appContext.theme.isDark())
            getView().setBackgroundResource(R.color.main_background_dark);
        else
            getView().setBackgroundResource(R.color.main_background_light);

        if (insertPlaceholders) {
            // A missing module is passed to the adapter as layout "LIST".
            this.adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutId, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.shouldShowImages(), columnCount + 1);
            this.adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
            final int spanCount = columnCount;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                                           @Override
                                                           public int getSpanSize(int position) {
                                                               if (adapter == null) return 1;
                                                               // Same full-row rule as the named layouts: types -2,
                                                               // -1 and 0 span every column.
                                                               int type = adapter.getItemViewType(position);
                                                               if (type == -2) {
                                                                   return spanCount;
                                                               } else if (type == -1) {
                                                                   return spanCount;
                                                               } else if (type == 0) {
                                                                   return spanCount;
                                                               } else {
                                                                   return 1;
                                                               }
                                                           }
                                                       }

            );

            // Restore if there's any saved state
            if (savedListState != null) {
                gridLayoutManager.onRestoreInstanceState(savedListState);
                savedListState = null;
            }

            recyclerView.setLayoutManager(gridLayoutManager);
            setupScrollListener();
            clearItemDecorations();
            getRefreshOffset();
            attachItemListeners();
            if (removePlaceholders)
                scrollToSavedPosition(1);
        }
    }

    // 点击列表事件
    public final void attachItemListeners() {
        // A tap opens the item and a long press shows the bottom-sheet menu; the long press
        // returns true so no further handling follows it.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(
                (recyclerView, position, v) -> onItemClick(recyclerView, position, v));

        ItemClickSupport.from(recyclerView).setOnItemLongClickListener(
                (recyclerView, position, v) -> onItemLongClick(recyclerView, position, v));
    }

    private void onItemClick(RecyclerView recyclerView, int position, View v) {
        openItem(position);
    }

    private boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    public final void openItem(int position) {
        // Hands the host the whole loaded list, with its header and placeholder nulls, together
        // with the paging state, so the opened view can keep paging; position is the adapter
        // index.
        this.listener.openFeedItems(adapter.getItems(), module, displayType, searchTerm, pageNumber, endReached, position, moduleId);

    }

    /**
     * Clean up old item decorations
     */
    public final void clearItemDecorations() {
        // Removes from index 0 until none remain, so decorations from an earlier layout never
        // stack up under the new one.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Both branches build a new listener bound to the current manager; only a replacement also
     * recomputes pageSize as the larger of 50 and the current item count. A PENDING task counts as
     * idle, since every task here is executed right after it is created.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener(((GridLayoutManager) recyclerView.getLayoutManager())) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == TaskStatus.PENDING || loadMoreTask.getStatus() == TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener(((GridLayoutManager) recyclerView.getLayoutManager())) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == TaskStatus.PENDING || loadMoreTask.getStatus() == TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Keep track of recent page size
                if (adapter != null && adapter.getItemCount() > 50L)
                    pageSize = adapter.getItemCount();
                else
                    pageSize = 50L;
            }
        }

        // Clearing first keeps exactly one listener of this kind, so a page is not requested twice
        // for one scroll.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * Asks for confirmation; confirming runs UnsubscribeTask, which hides the module and pops the
     * back stack, and cancelling only dismisses.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Links the search view to the activity's searchable configuration when SearchManager is
     * available; this fragment receives query, close and suggestion events.
     */
    public final void initSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

            searchView.setSearchableInfo(searchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * readOnly true limits deletion to items already read. Confirming runs DeleteAllTask with null
     * items, so it queries the current view itself, and the task offers undo.
     */
    public void confirmDelete(final boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteAllTask(null, true, readOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The confirmation dialog is shown only when settings ask for it; otherwise MarkAllReadTask
     * starts at once, and a negative answer does nothing.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            new MarkAllReadTask().execute();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (appContext.settings.shouldConfirmMarkAll()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else
                new MarkAllReadTask().execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The picker gets the module and this fragment as listener, so a choice comes back through
     * onLayoutSelected; the dismiss listener is empty.
     */
    public final void showLayoutPicker() {
        LayoutPickerFragment layoutPicker = LayoutPickerFragment.create();
        layoutPicker.moduleId = moduleId;
        layoutPicker.module = module;
        layoutPicker.listener = FeedItemListFragment.this;

        layoutPicker.show(getActivity().getSupportFragmentManager(), "LayoutPickerFragment");
        layoutPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * The dialog opens with the stored sort order checked. A pick saves it, drops the adapter and
     * detaches it, so ReloadTask.onPostExecute takes its null-adapter path and builds a new
     * adapter over the re-sorted list.
     */
    public final void showSortDialog() {
        try {
            Resources res = getResources();
            CharSequence[] sortLabels = res.getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(sortLabels, appContext.settings.getSortBy(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    appContext.settings.setSortBy(item);
                    adapter = null;
                    FeedItemListFragment.this.recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The spinner is stopped after one second whatever happens. The list reloads, and unless this
     * is a preview, a "Feed" module is updated through markModuleAsRead. Any other view starts a
     * full sync when the sync status is 0; otherwise it only shows the toast.
     */
    @Override
    public void onRefresh() {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);


        reloadItems();
        if (this.displayType != DisplayType.Preview) {
            if (this.module != null && this.module.getType().equals("Feed")) {
                markModuleAsRead();
            } else {
                if (appContext.getSyncStatus() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncService.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void beginRefresh() {
        // A task finishing within 500 ms resets the counter first, so the spinner never flashes:
        // begin at 0 ms and finish at 200 ms, and the 500 ms check sees 0.
        pendingRefreshes++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0)
                    swipeRefreshLayout.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Touches the spinner only when it is showing.
     */
    private void hideRefresh() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public final void scheduleHideRefresh() {
        // Resets rather than decrements, so the first task to finish clears the pending count for
        // any tasks still running.
        pendingRefreshes = 0;
        swipeRefreshLayout.postDelayed(() -> hideRefresh(), 500);
    }

    public final void markModuleAsRead() {
        // Asks the sync service to update this module, passing true.
        appContext.syncService.updateModule(moduleId, true);
    }

    // Load more
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Fetches the next page of at most 50 rows at offset pageSize + (pageNumber − 1) × 50:
         * with pageSize 50, page 1 reads from 50 and page 2 from 100. Preview and unknown modes
         * query nothing, which leaves items null and ends paging.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented even when the end is reached or the adapter is missing; ReloadTask
                // resets it.
                pageNumber++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            items = appContext.database.queryModuleItems(moduleId, 50L, pageSize + ((pageNumber - 1) * 50L));
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50L, pageSize + ((pageNumber - 1) * 50L));
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryByModule(module, 50L, pageSize + ((pageNumber - 1) * 50L));
                            break;
                        case FeedGroup:
                            FeedGroupData data = (new Gson()).fromJson(
                                    module.getJsonData(), FeedGroupData.class);
                            // A feed group whose JSON lists no feed ids queries nothing.
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = appContext.database.queryFeedGroupItems(data, 50L, pageSize + ((pageNumber - 1) * 50L));
                            }
                            break;
                        case Download:
                            items = appContext.database.queryDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L, pageSize + ((pageNumber - 1) * 50L));
                            break;
                        case All:
                            items = appContext.database.queryAllItems(50L, pageSize + ((pageNumber - 1) * 50L));
                            break;
                        default:
                            break;
                    }
                }

                // removeSpaces true continues the placeholder rhythm from the list already shown
                // instead of starting over at offset.
                if (!appContext.showAds)
                    insertPlaceholders(items, false, true);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Results that arrive after the fragment is detached are dropped.
                if (!isAdded()) return;

                if (items != null && items.size() != 0) {

                    adapter.appendItems(items);
                    loadedCount = adapter.getItemCount();

                    // A page shorter than 50 rows, or an empty one, sets endReached so the scroll
                    // listener stops asking the database.
                    if (items.size() < 50L)
                        endReached = true;

                } else {
                    endReached = true;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    // Reload items from database
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Rebuilds lookup tables and the first page. onPreExecute resets paging and sizes the page
         * to at least the rows on screen, doInBackground queries by display type, and
         * onPostExecute either builds a new adapter or swaps items into the current one.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefresh();
            pageNumber = 0;
            endReached = false;

            if (scrollListener != null)
                scrollListener.reset();

            // Re-fetching max(50, current count) rows keeps everything the user had scrolled
            // through: with 120 rows shown, the reload asks for 120.
            if (adapter != null && adapter.getItemCount() > 50L)
                pageSize = adapter.getItemCount();
            else
                pageSize = 50L;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Reload module info
                List<Module> modules = appContext.database.getModules();
                // Modules are added or overwritten by id; entries are not removed unless the
                // database returns null, which clears the table.
                if (modulesById == null) modulesById = new Hashtable<Long, Module>();
                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    // A moduleId with no matching module leaves module null, and configureLayoutOf
                    // then uses the default layout.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Reload feed info
                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feeds = feeds;
                if (feedsById == null) feedsById = new Hashtable<Long, Feed>();
                // Metadata is rebuilt from scratch on every reload: each feed is matched to the
                // first metadata entry with the same Guid.
                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }
                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);
                        for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                            if (mf.Guid.equals(f.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(f.getFeedId(), mf);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                // Start the query
                switch (displayType) {
                    case Module:
                    case Media:
                        // pageNumber is 0 here, so the limit equals pageSize and the offset is 0.
                        items = appContext.database.queryModuleItems(moduleId, (pageNumber + 1) * pageSize, 0L);
                        break;
                    case Search:
                        items = appContext.database.searchItems(searchTerm, (pageNumber + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryByModule(module, (pageNumber + 1) * pageSize, 0L);
                        break;
                    case FeedGroup:
                        FeedGroupData data = (new Gson()).fromJson(
                                module.getJsonData(), FeedGroupData.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                            items = appContext.database.queryFeedGroupItems(data, (pageNumber + 1) * pageSize, 0L);
                        }
                        break;
                    case Download:
                        items = appContext.database.queryDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), (pageNumber + 1) * pageSize, 0L);
                        break;
                    case All:
                        items = appContext.database.queryAllItems(pageSize * (pageNumber + 1), 0L);
                        break;
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            // Tries RSS, then Atom, then RDF; each later parser runs only when the
                            // previous result is null or Failed, and a success stamps the feed
                            // type.
                            FetchResult fetchResult = new RssFetcher(appContext).fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success)
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = new AtomFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success)
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = new RdfFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success)
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }

                            // Any failure, or a feed without items, returns before the empty list
                            // and header are added.
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed || fetchResult.getFeed() == null || fetchResult.getFeed().getFeedItems() == null) {
                                return null;
                            }

                            // NoChange also returns early, leaving items as they were.
                            if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                return null;
                            }

                            items = fetchResult.getFeed().getFeedItems();

                            // Save feed items
                            module = new Module();
                            Feed previewFeed = new Feed();
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0)
                                previewFeed.setImageLink(previewImages.get(0));
                            appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);
                            long id = 0;
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(previewFeed);
                                // Preview items get sequential ids 0, 1, 2 in fetch order before
                                // each is saved.
                                feedItem.setFeedItemId(id);
                                appContext.syncService.saveFeedItem(previewFeed, feedItem);
                                id++;
                            }
                            appContext.syncService.saveFeedItems(items, false);

                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        break;
                    default:
                        break;
                }

                // An empty or failed query becomes an empty list, so the steps below always have a
                // list to work on.
                if (items == null)
                    items = new ArrayList<FeedItem>();
                loadedCount = items.size();

                // Reset item flags
                for (int i = 0; items != null && i < items.size(); i++) {
                    FeedItem feedItem = items.get(i);
                    feedItem.setFlag(FeedItem.FlagEnum.None);
                }

                // Ads
                if (!appContext.showAds)
                    insertPlaceholders(items, false, false);
                // Index 0 always holds a null header, ads or not; onPostExecute therefore treats a
                // count of 1 as empty.
                items.add(0, null);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                scheduleHideRefresh();

                if (!(getParentFragment() instanceof TabHostFragment))
                    updateActionBarTitle();

                // A new adapter is built when none exists or none is attached, for example after
                // the sort dialog; otherwise the current adapter takes the new items and keeps its
                // view holders.
                if (adapter == null || (recyclerView.getAdapter() == null)) {
                    configureLayoutOf(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }

                if (adapter.getItemCount() == 1) {  // Empty
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Clearing the field lets the next reloadItems call start at once.
            reloadTask = null;
        }

    }

    /**
     * Parses every tracked download's request id as a Long; downloadMediaAt uses feed item ids as
     * request ids, and the download queries use these ids. An id that is not numeric makes
     * Long.valueOf throw, and the caller's try block logs it.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();

        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> download : downloads.entrySet()) {
            Download value = download.getValue();
            if (value != null && value.request != null)
                downloadIds.add(Long.valueOf(value.request.id));
        }

        return downloadIds;
    }

    // Refresh items
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Re-reads the loaded items from the database and copies changed fields into the in-memory
         * items. It notifies the adapter once at the end only when at least one item changed.
         */
        public List<FeedItem> dbItems;
        public Hashtable<Long, FeedItem> dbItemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                dbItems = appContext.database.findExistingItems(adapter.getItems());
                dbItemsById = new Hashtable<Long, FeedItem>();

                for (FeedItem fi : dbItems) {
                    dbItemsById.put(fi.getFeedItemId(), fi);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItemAt(i);
                    // Header, placeholders and items without a valid id are skipped.
                    if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0)
                        continue;

                    FeedItem dbItem = dbItemsById.get(feedItem.getFeedItemId());
                    // compare returning true means no difference, so only changed rows get
                    // applyChange.
                    if (dbItem == null || dbItem.compare(feedItem, appContext))
                        continue;

                    feedItem.applyChange(dbItem);
                    changed = true;

                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                scheduleHideRefresh();

                if (!(getParentFragment() instanceof TabHostFragment))
                    updateActionBarTitle();

                if (adapter != null && recyclerView.getAdapter() != null && changed)
                    adapter.notifyDataSetChanged();

                if (adapter.getItemCount() == 1) {  // Empty
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Builds a layout manager if the view has none yet; the adapter is kept.
                configureLayoutOf(false, null, false, false);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            refreshTask = null;
        }

    }

    // Mark all as read
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Scope depends on the module type: Feed, Media and FeedGroup call deleteFeedItems for the
         * module id. FeedQuery runs the metadata query tied to this module's Guid. Every other
         * type calls deleteItems on the items in the adapter.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup")) {
                    appContext.database.deleteFeedItems(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            // Only the first metadata query whose module Guid matches is run, and
                            // the task stops there.
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.deleteByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.deleteItems(items);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            // Reloading shows the result, and refreshCount updates the activity's counts.
            reloadItems();
            scheduleHideRefresh();
            mainActivity.refreshCount();
        }

    }

    // Delete all items
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Two uses: with null items it queries up to 50000 rows of the current view and filters
         * them; undo re-runs it with the same list and showUndo false. showUndo is also passed to
         * deleteItemsCount.
         */
        public List<FeedItem> items;
        public boolean readOnly;
        public final boolean showUndo;
        public List<FeedItem> queriedItems;
        public int deletedCount = 0;
        public boolean hasItems;

        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                hasItems = true;
            }
        }

        /**
         * Undo hands the list it deleted to a new task with showUndo false, so no second snackbar
         * appears.
         */
        private void undoDeleteAll(View v) {
            new DeleteAllTask(items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefresh();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A supplied list is deleted as given; only a task without one queries and
                // filters.
                if (!hasItems) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            queriedItems = appContext.database.queryModuleItems(moduleId, 50000L, 0L);
                            break;
                        case Search:
                            queriedItems = appContext.database.searchItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            queriedItems = appContext.feedCache.queryByModule(module, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroupData data = (new Gson()).fromJson(
                                    module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                queriedItems = appContext.database.queryFeedGroupItems(data, 50000L, 0L);
                            }
                            break;
                        case Download:
                            queriedItems = appContext.database.queryDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            break;
                        case All:
                            queriedItems = appContext.database.queryAllItems(50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    for (FeedItem feedItem : queriedItems) {
                        // With readOnly set, only items already read are kept. Starred items and
                        // items of feeds whose metadata forbids deleting are never included.
                        if (readOnly && !feedItem.getIsRead()) continue;
                        if (feedItem.getIsStar()) continue;
                        MetadataModuleFeed metaData = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                        if (metaData != null && !metaData.IsAllowDelete) continue;
                        items.add(feedItem);
                    }
                }

                if (items != null) {
                    deletedCount = appContext.database.deleteItemsCount(items, showUndo);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                // The first run reloads, shows the deleted count for 6000 ms with an undo action
                // and refreshes navigation; the undo run only reloads.
                if (showUndo) {
                    reloadItems();
                    scheduleHideRefresh();
                    mainActivity.refreshCount();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.theme.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();
                    mainActivity.refreshNavigation();
                } else {
                    reloadItems();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    // Unsubscribe
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Hides the module, refreshes the database, then pops the back stack to leave this list.
         * onPreExecute is overridden with an empty body.
         */
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleVisible(moduleId, false);
            appContext.database.refreshDatabase();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            // Skipped when the fragment is detached by the time the task ends.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    // Delete an item
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Deletes one item. With showUndo true it also removes the item from the adapter and
         * offers undo; the undo run reloads instead.
         */
        public final boolean showUndo;
        public FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        /**
         * Undo runs the same task for the same item with showUndo false, which passes false to
         * deleteItem.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metaData = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                // Items of feeds whose metadata forbids deletion are not deleted in the database.
                if (metaData != null && !metaData.IsAllowDelete) return null;
                appContext.database.deleteItem(feedItem, showUndo);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            if (showUndo) {
                // The row is removed from the adapter, then from its item list as well.
                adapter.removeItem(feedItem);
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.theme.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();
                mainActivity.refreshNavigation();
            } else {
                // The undo run waits 500 ms before reloading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            scheduleHideRefresh();
            mainActivity.refreshCount();
        }
    }

    //Go to channel
    public class GoToChannelTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Finds the module that owns the long-pressed item's feed and asks the activity to open
         * it. This class's own module field shadows the fragment's module, so the list's module is
         * not changed.
         */
        public final int position;
        public Module module;

        public GoToChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefresh();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItemAt(position);
                // Header, placeholders and items without a feed end the task quietly.
                if (item == null || item.getFeed() == null) return null;

                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModuleById(feed.getModuleId());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                if (module != null)
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    // Toggle played state
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Toggles played state through the playback position. A finished item (duration above 0
         * and position equal to it) goes back to position 0 and unread. A known duration jumps to
         * the end and marks read, for example 1200 of 3600 becomes 3600. With no duration, a
         * position above 0 becomes 0 and unread, and 0 becomes 1 and read.
         */
        public int position;
        public FeedItem feedItem;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();
            try {
                // The item is read on the UI thread before the background work; a null item leaves
                // the field null.
                feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.saveEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    } else {
                        if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                            feedItem.setEnclosureCurrentPosition(0);
                            if (feedItem.getIsRead()) {
                                feedItem.setIsRead(false);
                                appContext.database.setRead(feedItem, false);
                            }
                        } else {
                            feedItem.setEnclosureCurrentPosition(1);
                            if (!feedItem.getIsRead()) {
                                feedItem.setIsRead(true);
                                appContext.database.setRead(feedItem, true);
                            }
                        }
                    }
                    appContext.database.saveEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The cell is refreshed and counts updated, since played state also changes the read
            // flag.
            if (!isAdded()) return;
            // Refresh cell
            scheduleHideRefresh();
            adapter.refreshItem(feedItem);
            mainActivity.refreshCount();
        }
    }

    // Toggle starred state
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Flips the star in memory and in the database. Starring also marks the item unread when
         * the mark-unread-on-star setting is on; unstarring leaves the read state alone.
         */
        public int position;
        public FeedItem feedItem;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();
            try {
                feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A header or placeholder position leaves feedItem null, and nothing is written.
                if (feedItem == null)
                    return null;

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.database.setStarred(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.database.setStarred(feedItem.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            // Refresh cell
            scheduleHideRefresh();
            // Only the cell is refreshed; counts are not updated here.
            adapter.refreshItem(feedItem);
        }
    }

    // Toggle read state
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Flips the read flag in memory and in the database, then refreshes the cell and the
         * activity's counts.
         */
        public int position;
        public FeedItem feedItem;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();
            try {
                feedItem = getFeedItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Reading the flag and writing the opposite keeps memory and database in agreement
                // after each toggle.
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.database.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setRead(feedItem, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            // Refresh cell
            scheduleHideRefresh();
            adapter.refreshItem(feedItem);
            mainActivity.refreshCount();
        }
    }

    // 回调接口
    public interface FeedItemOpenListener {
        /**
         * The host receives the list with its header and placeholder nulls, the module, mode,
         * search term and paging state, so it can continue loading from where the list stopped;
         * position is the tapped adapter index.
         */
        public void openFeedItems(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageNumber, boolean endReached, int position, Long moduleId);
    }
}
