/*
 * Tells DiffUtil how two home lists differ, so only the changed rows rebind. The constructor takes
 * the new list before the old one.
 */
package app.feed.list2;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.feed.list.HomeData.HomeItem;

public class HomeDiffCallback extends DiffUtil.Callback {
    private final List<HomeItem> newItems;
    private final List<HomeItem> oldItems;

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeItem oldItem = oldItems.get(oldPosition);
        HomeItem newItem = newItems.get(newPosition);
        // Identity is type plus title, both compared null-safely, so renaming a row counts as
        // removing it and adding a new one.
        return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem oldItem = oldItems.get(oldPosition);
        HomeItem newItem = newItems.get(newPosition);
        // Among rows with the same identity, any change in subtitle, badge, selection or image
        // links rebinds the row.
        return Objects.equals(oldItem.subtitle, newItem.subtitle) && Objects.equals(oldItem.badgeText, newItem.badgeText)
                && oldItem.selected == newItem.selected && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }
}
