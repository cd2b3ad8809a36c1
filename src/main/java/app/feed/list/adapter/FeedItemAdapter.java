/*
 * Binds a list of feed items to RecyclerView rows. getItemViewType sorts each position into
 * spacer, plain item or three-image item, and onCreateViewHolder then builds a bare spacer view or
 * inflates the matching layout. onBindViewHolder fills the title, feed name, date, star, download
 * status, divider and thumbnails. setItems, appendItems and removeItem each send the matching
 * notify call so the rows stay in step with the list.
 */
package app.feed.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.leicester.news.football.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The rows of a feed item list. The list's null entries are full-row spacers: the leading one
 * (view type -2) and the placeholders (-1). Items with three images get the second layout when
 * there is one.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ItemViewHolder> {
    /**
     * Null entries take these negative types: a null at position 0 gets the leading type, and any
     * later null gets the placeholder type.
     */
    public static final int TYPE_LEADING = -2;
    public static final int TYPE_PLACEHOLDER = -1;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_THREE_IMAGES = 2;

    private final ApplicationContext context;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    public final int layoutId;
    public final int threeImagesLayoutId;
    private final int spacing;
    private final boolean divider;
    private final boolean showImages;
    /**
     * Read only at bind time, and changing it sends no notify, so rows already shown keep their
     * thumbnails until they are rebound.
     */
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int threeImagesLayoutId, int spacing,
                           boolean grid, boolean divider, String layout, boolean showImages, int spanCount) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and the append and remove calls work
        // from the start.
        this.items = items != null ? items : new ArrayList<FeedItem>();
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.threeImagesLayoutId = threeImagesLayoutId;
        this.spacing = spacing;
        this.divider = divider;
        this.showImages = showImages;
    }

    public FeedItem getItemAt(int position) {
        // Out-of-range positions give null, the same as a spacer entry, so a null result can mean
        // either.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<FeedItem> more) {
        // The new rows start at the old size: three rows plus two more notifies an insert of 2 at
        // position 3.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, so the first equal item is the one removed; an item not in the list
        // changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position, item);
    }

    /** Whether the list is on screen; a paused list binds no images. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null)
            return position == 0 ? TYPE_LEADING : TYPE_PLACEHOLDER;
        // The second layout must exist (not -1), images must be shown, and the item needs at least
        // three image links; an item with two links falls back to the plain layout.
        if (threeImagesLayoutId != -1 && showImages && item.getImages() != null && item.getImages().size() >= 3)
            return TYPE_THREE_IMAGES;
        return TYPE_ITEM;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LEADING || viewType == TYPE_PLACEHOLDER) {
            View spacer = new View(parent.getContext());
            // Spacers are plain views as wide as the list and spacing pixels tall. They hold no
            // child views, so their holder's fields stay null.
            spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing));
            return new ItemViewHolder(spacer);
        }
        int layout = viewType == TYPE_THREE_IMAGES ? threeImagesLayoutId : layoutId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        view.setPadding(spacing, spacing, spacing, spacing);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null)
            return;
        boolean dark = context.theme.isDark();
        holder.titleView.setText(item.getTitle());
        // Read items get the footer colour and unread ones the title colour, each picked for the
        // dark or light theme.
        holder.titleView.setTextColor(context.getResources().getColor(item.getIsRead()
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
        // The feed name comes from the feedsById table by the item's feed id; no feed, no table or
        // no entry leaves it blank.
        Feed feed = item.getFeed() == null ? null : feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        holder.feedView.setText(feed != null ? feed.getTitle() : "");
        holder.dateView.setText(item.getPubDate() == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.getPubDate()));
        holder.starView.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        holder.downloadView.setText(downloadText(item));
        // The download label is hidden whenever downloadText gives an empty string.
        holder.downloadView.setVisibility(holder.downloadView.length() > 0 ? View.VISIBLE : View.GONE);
        if (holder.dividerView != null)
            holder.dividerView.setVisibility(divider ? View.VISIBLE : View.GONE);
        List<String> images = item.getImages();
        for (int i = 0; i < holder.thumbViews.length; i++) {
            // A thumbnail shows only when images are on, the list is active and the item has an
            // image at that index. A three-thumbnail row with two links hides the third view, and
            // five links show only the first three.
            boolean shown = showImages && active && images != null && i < images.size();
            holder.thumbViews[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown)
                holder.thumbViews[i].setImageURI(images.get(i));
        }
    }

    private String downloadText(FeedItem item) {
        // No enclosure or a negative state means there is nothing to report, so the label ends up
        // hidden.
        if (item.getEnclosureLink() == null || item.DownloadState < 0)
            return "";
        switch (item.DownloadState) {
            case Download.STATE_COMPLETED:
                return context.getString(R.string.downloaded);
            case Download.STATE_DOWNLOADING:
                // Rounded and kept at zero or above: 42.6 shows as 43%, and a negative percentage
                // shows as 0%.
                return context.getString(R.string.downloading) + " " + Math.max(0, Math.round(item.PercentDownloaded)) + "%";
            case Download.STATE_FAILED:
                return context.getString(R.string.download_failed);
            case Download.STATE_QUEUED:
                return context.getString(R.string.download_queued);
            // Every other state, such as stopped, removing or restarting, shows the paused text.
            default:
                return context.getString(R.string.download_paused);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView feedView;
        TextView dateView;
        View starView;
        TextView downloadView;
        View dividerView;
        SimpleDraweeView[] thumbViews;

        ItemViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.feeditem_title);
            feedView = v.findViewById(R.id.feeditem_feed);
            dateView = v.findViewById(R.id.feeditem_date);
            starView = v.findViewById(R.id.feeditem_star);
            downloadView = v.findViewById(R.id.feeditem_download);
            dividerView = v.findViewById(R.id.feeditem_divider);
            SimpleDraweeView second = v.findViewById(R.id.feeditem_thumb2);
            // A layout with a second thumbnail is taken to have three, in order; otherwise only
            // the first thumbnail view is used.
            thumbViews = second == null ? new SimpleDraweeView[]{v.findViewById(R.id.feeditem_thumb)}
                    : new SimpleDraweeView[]{v.findViewById(R.id.feeditem_thumb), second, v.findViewById(R.id.feeditem_thumb3)};
        }
    }
}
