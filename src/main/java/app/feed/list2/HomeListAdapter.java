/*
 * Shows a list of HomeItem rows in a RecyclerView as three kinds of row, picked by the item's type
 * string: header rows with nothing bound, group rows that show a title, and regular rows with a
 * title, a checkmark badge when selected, a background color and a thumbnail loaded through
 * Fresco. The type strings are tested separately in getItemViewType and onBindViewHolder, and the
 * numeric codes again in onCreateViewHolder, so all three must agree. The thumbnail decode size
 * and title size are worked out once in the constructor, and the items list is shared by reference
 * with the caller and refilled in place by updateItems.
 */
package app.feed.list2;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.leicester.news.football.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.feed.list.HomeData.HomeItem;
import app.util.ErrorLogger;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ApplicationContext context;
	/**
	 * The caller's list is kept as is, not copied, so updateItems clearing and refilling it also
	 * changes the caller's list.
	 */
	public List<HomeItem> items;
	public ResizeOptions resizeOptions;
	public int itemLayoutId;
	public int titleTextSize;
	
	public HomeListAdapter(ApplicationContext context, List<HomeItem> items, int itemLayoutId) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayoutId;
		// The 150 dp bound is turned into pixels once and used for both sides, so every thumbnail
		// request shares one square decode limit.
		int size = DisplayUtils.dpToPx(this.context, 150.0F);
        resizeOptions = new ResizeOptions(size, size);

        // On tablets 13 * 1.2f = 15.6, and the int cast truncates it to 15; onBindViewHolder
        // applies the value in dip units.
        titleTextSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleTextSize = (int) (titleTextSize * 1.2f);
        }
    }
	
	@Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data is set.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

	// 0: header, 2: group, 1: regular item
	@Override
	public int getItemViewType(int position) {
		// A null or unknown type falls through to 1, a regular item, which onCreateViewHolder
		// inflates from itemLayoutId.
		HomeItem home = items.get(position);
		if (home.type != null && home.type.equals("_HEADER")) {
        	return 0;
        } else if (home.type != null && home.type.equals("_GROUP")) {
        	return 2;
        } else {
        	return 1;
        }
	}

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    	HomeItem home = items.get(position);
    	// These string checks must match getItemViewType, because the casts below assume the
    	// holder that onCreateViewHolder made for that code; a mismatch throws ClassCastException.
    	if (home.type != null && home.type.equals("_HEADER")) {
    		// header rows have nothing to bind
        }
        else if (home.type != null && home.type.equals("_GROUP")) {
        	GroupViewHolder groupHolder = (GroupViewHolder)holder;
        	groupHolder.groupTitle.setText(home.title);
        }
        else {
        	ItemViewHolder itemHolder = (ItemViewHolder)holder;
        	
            itemHolder.title.setText(home.title);
            
            // Color and size are set again on every bind from the current theme, so a recycled row
            // does not keep styling from an earlier item.
            if (context.theme.isDark()) {
                itemHolder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
            else {
                itemHolder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            itemHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
            }

            // Both branches set the background, so a recycled row never keeps a selected
            // highlight; unselected rows hide the checkmark badge without animating it.
            if (home.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else {
                itemHolder.badge.hide(false);
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }
            
            //image
            List<ImageRequest> requests = new ArrayList<ImageRequest>();            
            // Each URL becomes one request with the shared resize bound; a URL whose request
            // throws is logged and skipped, so the other URLs are still tried.
            if (home.imageUrls != null && home.imageUrls.size() > 0) {
                for(String imgUrl : home.imageUrls) {
                	try {
                		ImageRequest imageRequest = ImageRequestBuilder
                				.newBuilderWithSource(Uri.parse(imgUrl))
                				.setProgressiveRenderingEnabled(false)
                				.setResizeOptions(resizeOptions)
    							.build();
                		requests.add(imageRequest);
                	}
                	catch(Exception ex) {
                        ErrorLogger.log(ex);
                	}
                }
            }            
                        
            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
            // When no image request could be built, the thumbnail is hidden, so a recycled row
            // shows no earlier item's image.
            if (imageRequests.length > 0) {                    
            	// Fresco shows the first request in array order that loads, and passing the old
            	// controller lets a recycled view reuse it instead of starting a fresh one.
            	DraweeController controller = Fresco.newDraweeControllerBuilder()
            		.setFirstAvailableImageRequests(imageRequests, false)
            		.setAutoPlayAnimations(false)
            		.setOldController(itemHolder.thumb.getController())
            		.build();
                itemHolder.thumb.setController(controller);
                itemHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(view);
        }
        else if (viewType == 2) {
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
        	// The accent color is set once when the view is created, since group views are only
        	// reused for other group rows.
        	View tagView = view.findViewById(R.id.group_title_tag);
        	tagView.setBackgroundColor(context.theme.getAccentColor());
        	
            return new GroupViewHolder(view);
        }
        else {
        	View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        	
        	ItemViewHolder itemHolder = new ItemViewHolder(view);
        	// These theme colors replace the resource colors that the ItemViewHolder constructor
        	// set on the badge.
        	itemHolder.badge.setBadgeBackgroundColor(context.theme.getBadgeBackgroundColor());
        	itemHolder.badge.setBadgeTextColor(context.theme.getBadgeTextColor());
        	
            return itemHolder;
        }
    }
    
    /**
     * indexOf matches by equals, and an item not in the list is ignored; the item is passed as a
     * payload, but only the two-argument onBindViewHolder is overridden, so the whole row is bound
     * again.
     */
    public void refreshItem(HomeItem homeItem) {
    	if (items != null && homeItem != null) {
    		int index = items.indexOf(homeItem);
            if (index >= 0) {
        		notifyItemChanged(index, homeItem);
            }
    	}
    }

	public HomeItem getItem(int p) {
		return items.get(p);
	}

	public List<HomeItem> getItems() {
		return items;
	}
	
	public void updateItems(List<HomeItem> newItems) {
		// The diff between the new and current lists is dispatched first, and then the same list
		// object is emptied and refilled, so the reference held by callers stays the same.
		DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items)).dispatchUpdatesTo(this);

        items.clear();
        items.addAll(newItems);
	}
	
	public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupViewHolder(View v) {
            super(v);
            groupTitle = (TextView) v.findViewById(R.id.group_title);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;

        /**
         * The badge is attached to the thumbnail wrapper and shows a checkmark from the start;
         * onBindViewHolder decides on each bind whether it is shown or hidden.
         */
        public ItemViewHolder(View v) {
            super(v);
            itemRoot = (RelativeLayout) v.findViewById(R.id.home_item_root);
            title = (TextView) v.findViewById(R.id.home_item_title);
            thumb = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);
            
            badge = new QBadgeView(v.getContext())
            		.setBadgePadding(0.0F, true)
            		.setBadgeTextSize(17.0F, true)
            		.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
        			.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
            		.setShowShadow(false)
            		.setGravityOffset(0.0F, 0.0F, true)
            		.bindTarget(thumbWrap);

            badge.setBadgeText("√");
            badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Header rows bind no data, so the holder keeps no view references.
         */
        public HeaderViewHolder(View v) {
            super(v);
        }
    }
}
