package app.feed.ui;

/** What MainActivity asks of the list it shows. */
public interface FeedListCallbacks {
    void onSearchCollapsed();

    /** True when the list handled the back press itself. */
    boolean onBackPressed();
}
