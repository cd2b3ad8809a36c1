/*
 * Binds a list of HomeData.HomeItem entries to a RecyclerView as header, group title, search box
 * or regular rows, chosen by each entry's type string in getItemViewType and repeated in
 * onBindViewHolder before the holder is cast. Regular rows show a title, an optional subtitle, a
 * badge or selection check mark, and a thumbnail loaded through Fresco from the first usable URL.
 * The constructor fixes the tab-bar and dark-theme flags: the first picks the header layout when a
 * header holder is created, the second picks text colours on each bind. Searches typed into the
 * search row are pushed into listData, and updateItems diffs and then refills the caller's list in
 * place.
 */
package app.feed.list2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.leicester.news.football.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.feed.list.HomeData;
import app.util.ErrorLogger;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public HomeData listData;
    /**
     * The caller's list, stored without copying; updateItems clears and refills this same object.
     * A null list gives zero rows in getItemCount.
     */
    public List<HomeData.HomeItem> items;
    /**
     * Read only when a header holder is created, so a header already built keeps its layout if
     * this field changes later.
     */
    public boolean tabBarVisible;
    public int itemLayout;
    /**
     * Fixed at construction rather than read from context.theme; it selects title, subtitle and
     * search-text colours on every bind.
     */
    public boolean darkTheme;
    /**
     * Square decode size for thumbnails, 150dp converted to pixels once; every image request built
     * while binding uses it.
     */
    public ResizeOptions imageSize;
    public int titleTextSize;

    public HomeAdapter(ApplicationContext context,
                       HomeData listData,
                       List<HomeData.HomeItem> items,
                       int itemLayout,
                       boolean tabBarVisible,
                       boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.darkTheme = darkTheme;
        this.listData = listData;
        this.tabBarVisible = tabBarVisible;
        int dpImageSizePx = DisplayUtils.dpToPx(context, 150.0f);
        this.imageSize = new ResizeOptions(dpImageSizePx, dpImageSizePx);
        this.titleTextSize = 13;
        // On tablets titles grow by 20 percent, truncated by the int cast: 13 * 1.2 = 15.6 becomes
        // 15.
        if (context.getResources()
                .getBoolean(R.bool.is_tablet)) {
            this.titleTextSize = (int) (this.titleTextSize * 1.2f);
        }
    }

    /**
     * Throws IndexOutOfBoundsException outside the list and NullPointerException when items is
     * null.
     */
    public HomeData.HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * indexOf relies on HomeItem's equals; a null list, a null entry or one not in the list does
     * nothing. The payload is not read by the two-argument onBindViewHolder, so the whole row is
     * rebound.
     */
    public void refreshItem(HomeData.HomeItem homeItem) {
        if (items != null && homeItem != null) {
            int position = items.indexOf(homeItem);
            if (position >= 0) {
                notifyItemChanged(position, homeItem);
            }
        }
    }

    /**
     * The diff must be taken while this.items still holds the old rows, so it comes before
     * clear(); this.items must not be null at this point.
     */
    public void updateItems(List<HomeData.HomeItem> homeItems) {
        DiffUtil.calculateDiff(new HomeDiffCallback(homeItems, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(homeItems);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no view type or binding is ever requested for it.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    // 0: header, 2: group title, 3: search box, 1: regular item
    @Override
    public int getItemViewType(int position) {
        // Exact, case-sensitive match; a null or unknown type such as "_search" becomes 1, a
        // regular item.
        HomeData.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            // Two header layouts exist, one for when a tab bar is shown and one for when it is
            // not.
            int layout = (this.tabBarVisible) ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // Coloured once at creation, so the accent stays when the group holder is recycled.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.theme.getAccentColor());
            return new GroupViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else {
            // The caller-supplied layout must contain every id ItemViewHolder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemViewHolder vh = new ItemViewHolder(view);
            // Applied after the holder's constructor, so the theme badge colours win over the
            // resource colours set there.
            vh.badge.setBadgeBackgroundColor(context.theme.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.theme.getBadgeTextColor());
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The type tests mirror getItemViewType, which keeps each cast below in line with the
        // holder created for this position.
        final HomeData.HomeItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            // header
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);
            // Both branches set a colour, so a recycled group holder never shows a colour left
            // over from another theme.
            if (this.darkTheme) {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchHolder = (SearchViewHolder) holder;
            //set location of clear icon
            if (context.isRtl()) {
                // Right-to-left layouts put the clear icon on the left, the trailing side.
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // bind search action listener
            searchHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The trimmed text becomes the query, so "  city " is stored as "city"; a
                    // field of only spaces is passed as an empty string, while clearing passes
                    // null.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        listData.setSearchQuery(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEditText.getWindowToken(), 0);
                        return true;
                    }
                    // Other editor actions are left to the TextView's default handling.
                    return false;
                }
            });
            searchHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing hands null to setSearchQuery, unlike an empty search, which hands
                    // an empty string.
                    listData.setSearchQuery(null);
                }
            });

            if (this.darkTheme) {
                searchHolder.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                searchHolder.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(item.title);
            // Title and subtitle colours are chosen together from the constructor's darkTheme
            // flag.
            if (this.darkTheme) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // isEmpty covers both null and ""; setting VISIBLE explicitly brings back a subtitle
            // that an earlier bind of this recycled holder hid.
            if (TextUtils.isEmpty(item.subtitle)) {
                itemViewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                itemViewHolder.subtitleView.setText(item.subtitle);
            }

            // This runs before the selection check, so a selected entry's text is then replaced by
            // the check mark.
            if (item.badgeText == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
            }

            // Selection wins over badgeText; the else branch restores badgeText and the normal
            // background, clearing selected styling from a recycled holder.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // A URL whose request throws while being built is logged and skipped. Example: URLs a,
            // b, c with b failing give requests for a and c, in that order.
            List<ImageRequest> requestList = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String imagePath : item.imageUrls) {
                    try {
                        ImageRequest fullRequest =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(imagePath))
                                        .setProgressiveRenderingEnabled(false)
                                        .setResizeOptions(imageSize)
                                        .build();
                        requestList.add(fullRequest);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // With no usable URL, thumbView is hidden, so a recycled holder shows no earlier
            // entry's image. The holder's current controller is handed to the builder.
            if (requests.length > 0) {
                // Fresco shows the first request in array order that can be fetched, reusing the
                // handed-over controller rather than allocating a new one.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumbView.getController())
                        .build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Views of a regular tile, looked up by id once so binding needs no findViewById calls.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public Badge badge;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;

        public ItemViewHolder(View v) {
            super(v);
            rootLayout = (RelativeLayout) v.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) v.findViewById(R.id.card_view);
            titleView = (TextView) v.findViewById(R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            // thumbWrap is looked up before the badge is built, since the badge binds to it as its
            // target; the badge colours set below are later replaced with theme colours in
            // onCreateViewHolder.
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);

            //Badge
            this.badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(this.thumbWrap);
        }
    }

    /**
     * Only the title text and its colour are bound per row; the tag beside it is coloured once in
     * onCreateViewHolder.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.group_title);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Listeners on searchEditText are attached in onBindViewHolder, not here, and are replaced on
     * every bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchViewHolder(View v) {
            super(v);
            searchEditText = (ClearableEditText) v.findViewById(R.id.search_edittext);
        }
    }
}
