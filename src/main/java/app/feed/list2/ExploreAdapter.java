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

import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.feed.list.ExploreData;
import app.feed.log.ErrorLogger;
import app.feed.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the explore list, with the same four row kinds as the home list. The type checks in
 * getItemViewType and onBindViewHolder must stay in step, or the holder casts throw
 * ClassCastException.
 */
public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public ExploreData listData;
    public List<ExploreData.ExploreItem> items;
    public int itemLayout;
    public f.g.e.d.e imageSize;
    public int titleTextSize;

    public ExploreAdapter(ApplicationContext context,
                          ExploreData listData,
                          List<ExploreData.ExploreItem> items,
                          int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.listData = listData;
        // The same pixel value is used for width and height, so thumbnail requests are square. It
        // is computed once per adapter.
        int dpImageSizePx = DisplayUtils.dpToPx(context, 150.0f);
        this.imageSize = new f.g.e.d.e(dpImageSizePx, dpImageSizePx);
        // On tablets the title size becomes (int)(13 * 1.2f) = 15, because the cast truncates
        // 15.6.
        this.titleTextSize = 13;
        if (context.getResources()
                .getBoolean(R.bool.is_tablet)) {
            this.titleTextSize = (int) (this.titleTextSize * 1.2f);
        }
    }

    public ExploreData.ExploreItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy. Changes made through it bypass the adapter's change
     * notifications.
     */
    public List<ExploreData.ExploreItem> getItems() {
        return items;
    }

    /**
     * Only the first position equal to exploreItem is refreshed. Null input or an absent item does
     * nothing.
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
     * The first line gets this.items before it is cleared, so that order must hold. If
     * exploreItems is the same object as this.items, clear() empties it and nothing is added back.
     * A null items list throws here.
     */
    public void updateItems(List<ExploreData.ExploreItem> exploreItems) {
        b.x.e.f_2.b(new ExploreDiffCallback(exploreItems, this.items)).c(this);
        this.items.clear();
        this.items.addAll(exploreItems);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    // 0: header, 2: group title, 3: search box, 1: regular item
    @Override
    public int getItemViewType(int position) {
        // A null or unrecognised type is treated as a regular item.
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
        if (viewType == 0) {
            // This always uses the header layout with the tab bar variant. There is no tab bar
            // flag here.
            View view = LayoutInflater.from(parent.getContext()).inflate(com.leicester.news.football.R.layout.home_list_header_footer, parent, false);
            RecyclerView.ViewHolder vh = new HeaderViewHolder(view);
            return vh;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.leicester.news.football.R.layout.explore_home_list_group, parent, false);
            view.findViewById(com.leicester.news.football.R.id.group_title_tag).setBackgroundColor(context.theme.getAccentColor());
            RecyclerView.ViewHolder vh = new GroupViewHolder(view);
            return vh;
        }else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.leicester.news.football.R.layout.explore_home_list_search, parent, false);
            RecyclerView.ViewHolder vh = new SearchViewHolder(view);
            return vh;
        } else {
            // Unknown view types fall back to the regular item layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            RecyclerView.ViewHolder vh = new ItemViewHolder(view);
            ((ItemViewHolder) vh).badge.d(context.theme.getBadgeBackgroundColor());
            ((ItemViewHolder) vh).badge.a(context.theme.getBadgeTextColor());
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions come from RecyclerView and stay below getItemCount().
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
                // Here the search action only hides the keyboard and consumes the action. The
                // typed text is not passed on.
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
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
            // The theme is read at bind time, so rows bound after a theme change pick up the new
            // colours.
            if(context.theme.isDarkTheme()) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.leicester.news.football.R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.leicester.news.football.R.color.theme_light_title));
            }
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);
            if(context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            if (item.badgeText == null) {
                itemViewHolder.badge.e(false);
            } else {
                itemViewHolder.badge.c(item.badgeText);
            }

            // This runs after the badgeText branch, so for selected entries "√" is given last.
            // Both branches set the background colour, so recycled holders do not keep the old
            // one.
            if (item.selected) {
                itemViewHolder.badge.c("√");
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(com.leicester.news.football.R.color.home_item_background_selected));
            } else {
                itemViewHolder.badge.c("");
                itemViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(com.leicester.news.football.R.color.home_item_background));
            }

            // A URL that fails to build a request is logged and skipped, and the other URLs are
            // still requested.
            List<f.g.e.q.a_2> requestList = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String imagePath : item.imageUrls) {
                    try {
                        f.g.e.q.a_2 fullRequest =
                                ImageRequestBuilder.t(Uri.parse(imagePath))
                                        .y(false)
                                        .E(imageSize)
                                        .a();
                        requestList.add(fullRequest);
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }
            f.g.e.q.a_2[] requests = requestList.toArray(new f.g.e.q.a_2[requestList.size()]);
            // If no request was built, thumbView's controller and visibility stay as the recycled
            // holder had them.
            if (requests.length > 0) {
                com.facebook.drawee.d.a_2 controller = com.facebook.drawee.b.a.c_2.g()
                        .C(requests, false)
                        .y(false)
                        .b(itemViewHolder.thumbView.getController())
                        .build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            }

        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public s.a.a.a_2 badge;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;

        /**
         * itemLayout must provide every id below, or the fields stay null and binding throws.
         */
        public ItemViewHolder(View v) {
            super(v);
            cardView = (MaterialCardView) v.findViewById(com.leicester.news.football.R.id.card_view);
            rootLayout = (RelativeLayout) v.findViewById(com.leicester.news.football.R.id.home_item_root);
            titleView = (TextView) v.findViewById(com.leicester.news.football.R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(com.leicester.news.football.R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(com.leicester.news.football.R.id.home_item_thumb);
            // thumbWrap has to be assigned before the badge chain that receives it.
            thumbWrap = (LinearLayout) v.findViewById(com.leicester.news.football.R.id.home_item_thumb_wrap);

            //Badge
            this.badge = new s.a.a.e(v.getContext())
                    .z(0, true)
                    .h(17, true)
                    .a(v.getContext().getResources().getColor(com.leicester.news.football.R.color.explore_badge_text_color))
                    .d(v.getContext().getResources().getColor(com.leicester.news.football.R.color.explore_badge_bg_color))
                    .g(false)
                    .f(0, 0, true)
                    .b(this.thumbWrap);
            this.badge.a(v.getContext().getResources().getColor(com.leicester.news.football.R.color.explore_badge_text_color));
            this.badge.d(v.getContext().getResources().getColor(com.leicester.news.football.R.color.explore_badge_bg_color));
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(com.leicester.news.football.R.id.group_title);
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
            searchEditText = (ClearableEditText) v.findViewById(com.leicester.news.football.R.id.search_edittext);
        }
    }
}
