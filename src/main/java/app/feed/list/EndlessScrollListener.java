/*
 * Calls onLoadMore with page 1, 2 and so on as the user scrolls down near the end of a grid. The
 * loading flag blocks further requests until the item count grows past the count seen at the last
 * request.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to its last rows. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    /**
     * Starts paging again from page 1 and clears any pending request.
     */
    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A count larger than at the last request means that page has arrived.
        if (loading && total > previousTotal)
            loading = false;
        // For example, with 40 items and the last visible position at 35, 35+5 >= 40 requests the
        // next page on a downward scroll. Scrolling up (dy <= 0) never requests a page.
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            previousTotal = total;
            loading = true;
            page++;
            onLoadMore(page);
        }
    }
}
