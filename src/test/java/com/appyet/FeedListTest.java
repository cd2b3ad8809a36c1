/*
 * Tests the feed item list fragment. It covers what each module type shows, layout picking and how
 * the layout persists, where placeholder rows go, paging fifty items at a time, sorting and hiding
 * read items, tapping an item, hiding the bottom bar on drags, and keeping the list across a
 * configuration change. Each test starts MainActivity, stores items through seed(), and opens
 * modules by type and id through the shared helpers.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.leicester.news.football.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.list.FeedItemListFragment;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest extends AppTestSupport {
    @Test
    public void eachDisplayTypeShowsItsItemsAndTheEmptyViewWhenThereAreNone() throws Exception {
        start();
        seed(1, 3);
        seed(2, 2);
        seed(4, 2);
        // Seven items are stored in all: 3 in feed 1, 2 in feed 2 and 2 in feed 4. Item id 1 is
        // starred, and the FeedQuery module 6 then shows only Feed 1 item 1.
        activity.appContext.database.setStarred(1L, true);
        assertEquals(3, titles(open("Feed", 1)).size());
        assertEquals(Arrays.asList("Feed 4 item 1", "Feed 4 item 2"), titles(open("Media", 4)));
        assertEquals(Arrays.asList("Feed 1 item 1"), titles(open("FeedQuery", 6)));
        // The feed group module 7 shows 5 of the 7 stored items.
        assertEquals(5, titles(open("FeedGroup", 7)).size());
        assertEquals("All the News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The "all" tab then lists all 7 items across the three feeds.
        activity.findViewById(R.id.bottom_bar_all).performClick();
        AppTestSupport.idle();
        assertEquals(7, titles(list()).size());
        FeedItemListFragment downloads = open("Download", 5);
        // Nothing is downloaded, so the downloads module 5 shows its empty view in place of the
        // list.
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
    }

    @Test
    public void theLayoutPickerReLaysTheListAndTheModuleKeepsItsLayout() throws Exception {
        start();
        seed(1, 3);
        open("Feed", 1).showLayoutPicker();
        AppTestSupport.idle();
        pick(2);
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list().adapter.layoutId);
        // Back leaves the module; reopening it must bring the grid back, so the choice is stored
        // for the module.
        activity.onBackPressed();
        AppTestSupport.idle();
        assertEquals("GRID", open("Feed", 1).module.getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void everyLayoutHasItsRowLayoutAndSpanCount() throws Exception {
        start();
        seed(1, 3);
        FeedItemListFragment list = open("Feed", 1);
        // Each row holds the layout name, the expected span count and the expected row layout.
        // Some pairs share a row layout and differ only in span count, such as CARD_MAGAZINE with
        // 1 and CARD_MAGAZINE_X2 with 2.
        Object[][] layouts = {{"LIST", 1, R.layout.feeditem_list_item_classic_rich}, {"LIST_RICH", 1, R.layout.feeditem_list_item_classic_rich_ex},
                {"GRID", 3, R.layout.feeditem_grid_item_classic_simple}, {"GRID_COMPACT", 3, R.layout.feeditem_grid_item_classic_simple_compact},
                {"TILE", 2, R.layout.feeditem_tile_item_classic_simple}, {"CARD_FLAT", 1, R.layout.feeditem_list_item_classic_nice_flat_stroke},
                {"CARD_MAGAZINE", 1, R.layout.feeditem_list_item_classic_mg_card_light}, {"CARD_MAGAZINE_X2", 2, R.layout.feeditem_list_item_classic_mg_card_light},
                {"CARD_MAGAZINE_X3", 3, R.layout.feeditem_list_item_classic_mg_card_x3_light}, {"CARD_MAGAZINE_FLAT", 1, R.layout.feeditem_list_item_classic_mg_card_flat_light},
                {"CARD_MAGAZINE_FLAT_X2", 2, R.layout.feeditem_list_item_classic_mg_card_flat_light}, {"CARD_MAGAZINE_FLAT_X3", 3, R.layout.feeditem_list_item_classic_mg_card_flat_x3_light}};
        for (Object[] layout : layouts) {
            list.onLayoutSelected((String) layout[0]);
            assertEquals((String) layout[0], layout[1], ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
            assertEquals((String) layout[0], layout[2], list.adapter.layoutId);
            // Switching layouts keeps the same 3 items.
            assertEquals(3, titles(list).size());
        }
    }

    @Test
    public void placeholdersFollowTheLeadingNullEveryStepOfTheLayout() throws Exception {
        start();
        seed(1, 50);
        FeedItemListFragment list = open("Feed", 1);
        // Fifty items plus six placeholders. In the list layout the nulls sit at 0 and 2, then
        // every 11th position: 13, 24, 35, 46. In GRID they sit at 0 and 4, then every 16th
        // position: 20, 36, 52, within the 55 entries.
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46), nulls(list.adapter.getItems()));
        list.onLayoutSelected("GRID");
        assertEquals(Arrays.asList(0, 4, 20, 36, 52), nulls(list.adapter.getItems()));
    }

    static List<Integer> nulls(List<FeedItem> items) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == null)
                positions.add(i);
        return positions;
    }

    @Test
    public void scrollingToTheEndLoadsTheNextFiftyUntilTheLast() throws Exception {
        start();
        seed(1, 120);
        FeedItemListFragment list = open("Feed", 1);
        // The first page holds 50 of the 120 items.
        assertEquals(50, titles(list).size());
        // A scroll far past the end loads the next page, so titles become the 100 newest in order.
        // The next scroll brings the last 20 and sets endReached.
        list.recyclerView.scrollBy(0, 100_000);
        AppTestSupport.idle();
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 100; i++)
            expected.add("Feed 1 item " + i);
        assertEquals(expected, titles(list));
        list.recyclerView.scrollBy(0, 100_000);
        AppTestSupport.idle();
        assertEquals(120, titles(list).size());
        assertTrue(list.endReached);
    }

    @Test
    public void sortingChangesTheOrderAndHideReadFiltersReadItems() throws Exception {
        start();
        seed(1, 3);
        // Marks read the item that hide-read later removes, Feed 1 item 1, the first one the query
        // returns.
        activity.appContext.database.setRead(activity.appContext.database.queryAllItems(1, 0).get(0), true);
        FeedItemListFragment list = open("Feed", 1);
        menu(R.id.menu_sortby);
        // The second sort choice orders the items from oldest to newest.
        pick(1);
        assertEquals(Arrays.asList("Feed 1 item 3", "Feed 1 item 2", "Feed 1 item 1"), titles(list()));
        menu(R.id.menu_hide_read);
        assertEquals(Arrays.asList("Feed 1 item 3", "Feed 1 item 2"), titles(list()));
        menu(R.id.menu_show_read);
        assertEquals(3, titles(list()).size());
    }

    @Test
    public void tappingAnItemShowsItMarksItReadAndTheListReloadsWhenTheSheetCloses() throws Exception {
        start();
        seed(1, 2);
        FeedItemListFragment list = open("Feed", 1);
        // Adapter position 1 because position 0 is a placeholder; that row is Feed 1 item 1.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Feed 1 item 1", ((TextView) activity.findViewById(R.id.sheet_title)).getText().toString());
        // The read flag is checked in the database while the sheet is still open.
        assertTrue(activity.appContext.database.findExistingItems(list.adapter.getItems().subList(1, 2)).get(0).getIsRead());
        activity.onBackPressed();
        AppTestSupport.idle();
        assertTrue(list.adapter.getItemAt(1).getIsRead());
        // Closing the sheet reloads the same fragment instance rather than replacing it.
        assertSame(list, list());
    }

    /**
     * A down, a move halfway, and an up, all at x 100 and 10 ms apart, form one drag from fromY to
     * toY.
     */
    void drag(FeedItemListFragment list, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void scrollingDownHidesTheBottomBarAndScrollingBackShowsIt() throws Exception {
        start();
        seed(1, 30);
        FeedItemListFragment list = open("Feed", 1);
        // The finger moves up from 600 to 100, so the content moves on down and the bar hides; the
        // reverse drag shows it again.
        drag(list, 600, 100);
        assertFalse(activity.isBottomBarVisible());
        drag(list, 100, 600);
        assertTrue(activity.isBottomBarVisible());
    }

    @Test
    public void aConfigurationChangeKeepsTheList() throws Exception {
        start();
        seed(1, 5);
        FeedItemListFragment list = open("Feed", 1);
        List<String> before = titles(list);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AppTestSupport.idle();
        // The same fragment instance, the same titles and a still-unset search term show that the
        // list is kept across the landscape change rather than rebuilt.
        assertSame(list, list());
        assertEquals(before, titles(list()));
        assertNotNull(list.recyclerView.getLayoutManager());
        assertNull(list.searchTerm);
    }
}
