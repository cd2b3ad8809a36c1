/*
 * Shows one forum module's statistics as a single card of label/value rows, or an empty view when
 * nothing can be shown. onCreate takes the application context, and onActivityCreated resolves the
 * module from the ARG_MODULE_ID argument, hides both views and starts a LoadStatisticsTask. The
 * refresh menu item and an activity result with request code 111 start further loads. The task
 * loads the forum config if the module has none, then fetches the statistics, and onPostExecute
 * turns the non-null counts into StatisticItem rows for a StatisticsListCard. The progress bar is
 * shown before each load and faded out once the result has been handled.
 */
package app.forum.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.leicester.news.football.R;

import app.common.BackgroundTask;
import app.common.IconTintHelper;
import app.data.StatisticItem;
import app.data.forum.ForumModule;
import app.data.forum.StatisticsData;
import app.service.ForumClient.ServiceResult;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying forum statistics
 */
public class StatisticsFragment extends Fragment {

    /**
     * Set in onCreate and read by every nested class, including the card, header and row click
     * listener, for theme checks, toasts and the forum manager.
     */
    public ApplicationContext context;
    public ForumModule forumModule;
    public long moduleId;
    /**
     * Holds the latest load so the refresh handler can check whether one is still running.
     */
    public LoadStatisticsTask loadTask;

    public CardViewNative statsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on the fragment having been given arguments; context is already set because
        // onCreate runs before onActivityCreated.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = context.forumManager.getModule(moduleId);

        // Initialize
        statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both the card and the empty view start hidden, and onPostExecute makes exactly one of
        // them visible once a result arrives.
        statsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Load data
        loadTask = new LoadStatisticsTask();
        // Starts a load each time the hosting activity is created, with no check for a task
        // already running.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 111 reloads the statistics whatever resultCode says.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            // Tint the refresh icon to contrast with the action bar
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // Chooses the tint from the action bar's contrast colour: white when the contrast is
            // white, otherwise grey600. Both branches set the same refresh icon.
            int intColor = ColorUtils.getContrastColor(context.theme.getCurrentTheme().ActionBarBgColor);
            if (intColor == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                IconTintHelper.tintMenuItem(context, item, R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                IconTintHelper.tintMenuItem(context, item, R.color.grey600);
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the menu still appears with an untinted icon.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by theme and inflated without a parent, so its root gets no layout
        // params from the container.
        if (context.theme.isDark()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Starts a new load only when none exists or the previous one has finished, so
                // repeated taps don't run overlapping loads.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the refresh menu visible again each time the fragment resumes.
        setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // Skips the fade when the fragment no longer has a view, for example when a load
            // finishes after the view has been destroyed.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A view animation does not change visibility, so without this listener the bar
                // would reappear at full opacity after the fade ends.
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar() {
        try {
            // Has no null check on getView(); if the view is missing, the exception is logged and
            // the load continues.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given progress bar once the fade-out animation ends; the repeat and start
     * callbacks do nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Produces null when fetching throws; onPostExecute treats that like a failed result but shows
     * no toast.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ServiceResult<StatisticsData>> {
        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public ServiceResult<StatisticsData> doInBackground(Void... params) {
            // The config is fetched only while the module has none, so later loads go straight to
            // getStatistics.
            try {
                // Check for properties
                if (forumModule.config == null) {
                    // Fetch properties
                    context.forumManager.loadForumConfig(moduleId);
                }

                // Get statistics
                return context.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ServiceResult<StatisticsData> result) {
            // Update screen
            if (!isAdded()) {
                // The fragment is not added yet. All attempts to use Activity will fail.
                return;
            }
            // Counts as success only when the result exists, reports success and carries data. Any
            // other case falls through to the empty view.
            if (result != null && result.success && result.data != null) {
                // The default-locale DecimalFormat adds grouping, so in an English locale 12345 is
                // shown as "12,345".
                DecimalFormat decimalFormat = new DecimalFormat();

                // Rows keep a fixed order: threads, posts, members, active members, online and
                // guests. Any count that is null is left out rather than shown as zero.
                List<StatisticItem> items = new ArrayList<StatisticItem>();
                if (result.data.totalThreads != null) {
                    // Total threads
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = decimalFormat.format(result.data.totalThreads);
                    items.add(item);
                }

                if (result.data.totalPosts != null) {
                    // Total posts
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = decimalFormat.format(result.data.totalPosts);
                    items.add(item);
                }

                if (result.data.totalMembers != null) {
                    // Total members
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = decimalFormat.format(result.data.totalMembers);
                    items.add(item);
                }

                if (result.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = decimalFormat.format(result.data.activeMembers);
                    items.add(item);
                }

                if (result.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = decimalFormat.format(result.data.totalOnline);
                    items.add(item);
                }

                if (result.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = decimalFormat.format(result.data.guestOnline);
                    items.add(item);
                }

                // A successful result where every count is null still shows the empty view, with
                // no toast.
                if (items.size() > 0) {
                    // Show stats
                    StatisticsListCard stats = new StatisticsListCard(context);
                    stats.setItems(items);
                    // The first load uses setCard; later loads swap in a fresh card with
                    // replaceCard because the card view already holds one.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(stats);
                    } else {
                        statsCard.replaceCard(stats);
                    }
                    statsCard.setVisibility(View.VISIBLE);

                    // Hide empty view
                    emptyView.setVisibility(View.GONE);
                } else {
                    // Hide stats
                    statsCard.setVisibility(View.GONE);

                    // Show empty view
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide stats
                statsCard.setVisibility(View.GONE);

                // Show empty view
                emptyView.setVisibility(View.VISIBLE);

                // A toast appears only for a non-null failed result with a non-empty message. A
                // null result only shows the empty view.
                if (result != null) {
                    // Show error
                    if (result.message != null && result.message.length() > 0)
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }

            }

            // Runs after every branch that passed the isAdded check, so the bar is faded out on
            // success, on empty results and on failure.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * A list card with a "statistics" header and one row per item. setItems must be called before
     * the card is shown.
     */
    public class StatisticsListCard extends CardWithList {

        public List<StatisticItem> items;
        public List<ListObject> cardItems;

        public StatisticsListCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme, like the fragment and header layouts.
            if (context.theme.isDark()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            }
            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        public void setItems(List<StatisticItem> items) {
            this.items = items;
            // items is stored before init() so that initChildren, which iterates it, sees the new
            // list.
            init();
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rebuilds the row list from items on each call, giving every row the same outline
            // label icon.
            cardItems = new ArrayList<ListObject>();
            for (StatisticItem item : items) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                cardItems.add(row);
            }

            return cardItems;
        }

        @Override
        public View setupChildView(int position, ListObject item, View convertView, ViewGroup parent) {
            TextView lblView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView img = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRow row = (StatisticsRow) item;
            lblView.setText(row.label);
            // Values longer than 20 characters are cut to their first 19 plus "...". For example,
            // a 25-character value becomes 22 characters, and tapping the row shows it in full.
            if (row.value.length() > 20)
                valView.setText(row.value.substring(0, 19) + "...");
            else
                valView.setText(row.value);
            img.setImageResource(row.iconRes);
            // Tints the icon with the value's text colour, so it follows whichever themed row
            // layout was inflated.
            img.setColorFilter(valView.getCurrentTextColor());

            return convertView;
        }

        /**
         * One card row holding the label, value and icon resource copied from a StatisticItem.
         */
        public class StatisticsRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(Card parentCard) {
                super(parentCard);
                initClickListener();
            }

            public final void initClickListener() {
                // Tapping a row shows the full, untruncated value in a long toast.
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int i, ListObject cardListItem) {
                        StatisticsRow row = (StatisticsRow) cardListItem;
                        Toast.makeText(context, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Card header that shows the title and an optional image loaded from iconUrl.
         */
        public class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // Set icon
                    SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        // A null or empty iconUrl hides the icon view instead of starting an image
                        // request.
                        if (TextUtils.isEmpty(iconUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it for the new
                                // request; animated images are not auto-played.
                                icon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false).setOldController(icon.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }

                    }
                    // Set card title
                    TextView cardTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (cardTitle != null) {
                        // mTitle is the value set through setTitle in initCardHeader, and the
                        // colour comes from the current theme.
                        cardTitle.setText(mTitle);
                        if (context.theme.isDark())
                            cardTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        else
                            cardTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }

            }
        }
    }
}
