/*
 * Binds a list of ExploreData.ExploreItem entries to a RecyclerView, drawing each entry as one of
 * four row kinds picked from its type string: a header with nothing bound, a group title, a search
 * box, or a regular tile with title, badge and thumbnail. getItemViewType maps the type string to
 * a view-type number, onCreateViewHolder inflates and pre-colours the matching holder, and
 * onBindViewHolder repeats the same string tests before casting the holder, so the three must
 * agree. The adapter keeps the caller's list by reference, and updateItems dispatches a DiffUtil
 * result and then rewrites that same list in place.
 */
package app.feed.list2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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

import app.feed.list.ExploreData;
import app.util.ErrorLogger;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public ExploreData listData;
    /**
     * The caller's list, stored without copying; updateItems clears and refills this same object,
     * so the caller sees those changes too. A null list is reported by getItemCount as zero rows.
     */
    public List<ExploreData.ExploreItem> items;
    public int itemLayout;
    /**
     * Square decode size for thumbnails, from 150dp converted to pixels once in the constructor;
     * every image request built in onBindViewHolder carries it.
     */
    public ResizeOptions imageSize;
    /**
     * Title size in dp, applied with COMPLEX_UNIT_DIP each time a regular item is bound.
     */
    public int titleTextSize;

    public ExploreAdapter(ApplicationContext context,
                          ExploreData listData,
                          List<ExploreData.ExploreItem> items,
                          int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.listData = listData;
        int dpImageSizePx = DisplayUtils.dpToPx(context, 150.0f);
        this.imageSize = new ResizeOptions(dpImageSizePx, dpImageSizePx);
        this.titleTextSize = 13;
        // Tablets get titles 20 percent larger, truncated by the int cast: 13 * 1.2 = 15.6 becomes
        // 15.
        if (context.getResources()
                .getBoolean(R.bool.is_tablet)) {
            this.titleTextSize = (int) (this.titleTextSize * 1.2f);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and NullPointerException
     * when items is null.
     */
    public ExploreData.ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreData.ExploreItem> getItems() {
        return items;
    }

    /**
     * Finds the entry with indexOf, so it relies on ExploreItem's equals; a null list, a null
     * entry or an entry not in the list does nothing. The entry goes along as the change payload,
     * but this class overrides only the two-argument onBindViewHolder, so the row is fully
     * rebound.
     */
    public void refreshItem(ExploreData.ExploreItem exploreItem) {
        if (items != null && exploreItem != null) {
            int position = items.indexOf(exploreItem);
            if (position >= 0) {
                notifyItemChanged(position, exploreItem);
            }
        }
    }

    /**
     * The diff has to be computed before clear(), while this.items still holds the old rows; done
     * afterwards it would compare against an empty list. this.items must not be null here, since
     * clear() is called on it.
     */
    public void updateItems(List<ExploreData.ExploreItem> exploreItems) {
        DiffUtil.calculateDiff(new ExploreDiffCallback(exploreItems, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(exploreItems);
    }

    @Override
    public int getItemCount() {
        // With zero rows RecyclerView never asks for a view type or a binding, so those methods
        // need no null check of their own.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    // 0: header, 2: group title, 3: search box, 1: regular item
    @Override
    public int getItemViewType(int position) {
        // Comparison is exact and case-sensitive; a null or unrecognised type, for example
        // "_header" or "rss", falls through to 1, a regular item.
        ExploreData.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The header holder binds nothing, so only its inflated layout is shown.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The accent colour is set once per created view rather than per bind, and stays when
            // the holder is recycled for another group.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.theme.getAccentColor());
            return new GroupViewHolder(view);
        }else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else {
            // The row layout comes from the constructor argument; it must contain the ids
            // ItemViewHolder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ItemViewHolder vh = new ItemViewHolder(view);
            // These calls run after ItemViewHolder's constructor, so the theme badge colours
            // replace the resource colours set there.
            vh.badge.setBadgeBackgroundColor(context.theme.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.theme.getBadgeTextColor());
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branches test the same strings as getItemViewType, so each cast below matches the
        // holder onCreateViewHolder built for this position.
        final ExploreData.ExploreItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            // header
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchHolder = (SearchViewHolder) holder;
            //set location of clear icon
            if(context.isRtl()){
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            }else {
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // bind search action listener
            searchHolder.searchEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action is consumed; any other action returns false so the
                    // TextView's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //hide keyboard
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
            searchHolder.searchEditText.setListener(new ClearableEditText.Listener(){
                @Override
                public void didClearText(){
                }
            });

        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(item.title);
            // Colour is set in both branches on every bind, so a recycled holder never keeps a
            // colour from an earlier row.
            if(context.theme.isDark()) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);
            if(context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Runs before the selection check below, so for a selected entry the text set here is
            // then replaced by the check mark.
            if (item.badgeText == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
            }

            // Selection takes priority over badgeText. The else branch restores badgeText and the
            // normal background, undoing selected styling that a recycled holder may still carry.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes one request resized to imageSize; a URL whose request throws while
            // being built is logged and skipped, so the rest still load. Example: three URLs with
            // the second failing give two requests, in their original order.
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
            // If no request was built, thumbView is hidden, so a recycled holder shows no earlier
            // item's image.
            if (requests.length > 0) {
                // Fresco displays the first request in array order that can be fetched; passing
                // the holder's current controller lets the builder reuse it instead of allocating
                // a new one.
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
     * Views of a regular tile, looked up by id once at creation so binding does no findViewById
     * calls.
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
            cardView = (MaterialCardView) v.findViewById(R.id.card_view);
            rootLayout = (RelativeLayout) v.findViewById(R.id.home_item_root);
            titleView = (TextView) v.findViewById(R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            // thumbWrap has to be found before the badge is built, because the badge binds to it
            // as its target.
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
            // These repeat the colours given in the chain above; onCreateViewHolder then overrides
            // both with the theme's badge colours.
            this.badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            this.badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Only the title text is bound per row; the tag beside it is coloured once in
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

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchViewHolder(View v) {
            super(v);
            searchEditText = (ClearableEditText) v.findViewById(R.id.search_edittext);
        }
    }
}
