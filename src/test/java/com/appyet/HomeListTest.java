/*
 * Robolectric tests for MainActivity's home list, from launch through search and row binding. Each
 * test builds the activity and lets pending work finish. Checks then read either the visible text
 * of the home recycler or the titles held by the adapter's items. Searches go through the EditText
 * inside the recycler, and the query can also be cleared straight on homeData. The last test seeds
 * feed items, refreshes homeData and binds one view holder directly, so it can check a row's badge
 * and thumbnail without any scrolling.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.leicester.news.football.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.feed.list.HomeData;
import app.feed.list2.HomeAdapter;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    /**
     * setup() runs the activity through its launch lifecycle, and the idle step lets posted work
     * settle before any assertion reads the list.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /**
     * Returns only text from views that are actually laid out, so rows that are off screen are
     * missing from it. Checks that must see every row use titles() instead.
     */
    private static List<String> texts(MainActivity activity) {
        return AppTestSupport.visibleTexts(activity.findViewById(R.id.home_recycler));
    }

    /**
     * Reads the titles straight from the adapter's backing items, so it covers rows that were
     * never laid out.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (HomeData.HomeItem item : activity.homeAdapter.items)
            titles.add(item.title);
        return titles;
    }

    private static void search(MainActivity activity, String query) throws Exception {
        RecyclerView list = activity.findViewById(R.id.home_recycler);
        // The search box is looked up inside the recycler, so it lives in one of the list's rows
        // rather than in the toolbar.
        EditText box = list.findViewById(R.id.search_edittext);
        box.setText(query);
        // Fires the keyboard's search action, which is what applies the typed text as a query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A manual measure and a layout to a fixed 1080x1920 frame make the recycler build views
        // for the filtered rows before texts() reads them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        AppTestSupport.idle();
    }

    @Test
    public void homeListShowsTheShippedModulesAndTheSearchNarrowsThem() throws Exception {
        MainActivity activity = start();
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("News"));
        assertTrue(texts.contains("City News"));
        assertTrue(texts.contains("City Football News"));
        assertTrue(titles(activity).contains("Supporters Forum"));

        // The surrounding spaces are part of the check: the expected matches are the same ones
        // "news" would give.
        search(activity, "  news ");
        assertTrue(texts(activity).contains("City News"));
        List<String> titles = titles(activity);
        assertTrue(titles.contains("All the News"));
        assertFalse(titles.contains("Supporters Forum"));
        assertFalse(titles.contains("Podcasts"));
    }

    @Test
    public void aQueryWithNoMatchLeavesNoModulesAndClearingShowsAllAgain() throws Exception {
        MainActivity activity = start();
        int all = activity.homeAdapter.getItemCount();

        search(activity, "cricket");
        // A query that matches nothing still leaves two adapter items. Going by the test name,
        // neither of them is a module.
        assertEquals(2, activity.homeAdapter.getItemCount());

        // Clearing bypasses the search box and sets a null query on homeData. The count must then
        // return to the total captured before searching.
        activity.homeData.setSearchQuery(null);
        assertEquals(all, activity.homeAdapter.getItemCount());
    }

    @Test
    public void aRowShowsItsFeedsUnreadCountAndOnlyItsOwnThumbnail() throws Exception {
        // The empty anonymous subclass gives this test, which does not extend AppTestSupport,
        // access to its instance helpers and its activity.
        AppTestSupport app = new AppTestSupport() {};
        app.start();
        app.seed(1, 3);
        MainActivity activity = app.activity;
        // Refreshing after seeding lets the home data pick up the new feed items before the row is
        // bound.
        activity.homeData.refresh();
        HomeAdapter adapter = activity.homeAdapter;
        int news = titles(activity).indexOf("City News");
        // Creates the holder with the view type of the "City News" position, so the cast to
        // ItemViewHolder matches that row's layout.
        HomeAdapter.ItemViewHolder holder = (HomeAdapter.ItemViewHolder) adapter.createViewHolder(
                activity.findViewById(R.id.home_recycler), adapter.getItemViewType(news));
        adapter.bindViewHolder(holder, news);
        assertEquals("City Football News", holder.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, holder.subtitleView.getVisibility());
        // The badge must show feed 1's unread count from the database, as a string.
        assertEquals(String.valueOf(activity.appContext.database.countUnread(1L)), holder.badge.getBadgeText());
        assertEquals(View.VISIBLE, holder.thumbView.getVisibility());

        // Rebinds the same holder to a row with no feed, which checks that the badge and thumbnail
        // from the previous bind are cleared and not left behind.
        adapter.bindViewHolder(holder, titles(activity).indexOf("Supporters Forum"));
        assertNull(holder.badge.getBadgeText());
        assertEquals(View.GONE, holder.thumbView.getVisibility());
    }
}
