/*
 * Keeps one instance per RecyclerView, stored in the view's tag, and sets shared click and
 * long-click listeners on each row view as it attaches to the window. Those listeners turn the row
 * view into its adapter position and pass it to whatever listener was set through the chained
 * setters. from returns the existing instance or creates one.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.leicester.news.football.R;

/** Item click and long click for the rows of a RecyclerView. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * One listener serves all rows. A row whose adapter position is NO_POSITION, such as a row
     * being removed, is ignored.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Returns false, leaving the long click unconsumed, when no listener is set, when the
            // position is NO_POSITION, or when the listener declines.
            return longClickListener != null && position != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets from find this instance again, so further calls to from add no second
        // attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Listeners are attached as each row attaches, so a row gets only the listeners
                // that are set at that moment.
                if (clickListener != null)
                    view.setOnClickListener(onClick);
                if (longClickListener != null)
                    view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport from(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
