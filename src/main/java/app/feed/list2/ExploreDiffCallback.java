/*
 * Tells DiffUtil how two explore lists differ, so the adapter animates only the rows that changed.
 * The constructor takes the new list first and the old one second.
 */
package app.feed.list2;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.feed.list.ExploreData.ExploreItem;

public class ExploreDiffCallback extends DiffUtil.Callback {
    private final List<ExploreItem> newItems;
    private final List<ExploreItem> oldItems;

    public ExploreDiffCallback(List<ExploreItem> newItems, List<ExploreItem> oldItems) {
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
        // A row keeps its identity while its type and title match; Objects.equals lets two null
        // titles match.
        return Objects.equals(oldItems.get(oldPosition).type, newItems.get(newPosition).type)
                && Objects.equals(oldItems.get(oldPosition).title, newItems.get(newPosition).title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // For a matched row, a change in image links or badge text rebinds it, for example a badge
        // going from 3 to 4.
        return Objects.equals(oldItems.get(oldPosition).imageUrls, newItems.get(newPosition).imageUrls)
                && Objects.equals(oldItems.get(oldPosition).badgeText, newItems.get(newPosition).badgeText);
    }
}
