/*
 * Robolectric tests for a feed item's context menu and a module's toolbar actions, all run through
 * AppTestSupport's helpers. Each test starts the activity, then seeds items and opens a module by
 * type and id. It then picks a menu label or clicks a toolbar option, and confirms any dialog that
 * appears. Results are checked twice: on the stored rows read back from the database, and on the
 * UI, such as row titles, the snackbar, the toolbar title and the home list. Undo is driven
 * through the snackbar action.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.data.FeedItem;
import com.leicester.news.football.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.feed.list.FeedItemListFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest extends AppTestSupport {
    /**
     * Builds a FeedItem that holds only its id and asks the database for the stored copy. get(0)
     * throws if no row has that id.
     */
    FeedItem stored(long id) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        return activity.appContext.database.findExistingItems(Collections.singletonList(item)).get(0);
    }

    /**
     * Clicks the snackbar's action. The main looper is then advanced by one second between two
     * idle passes, so work posted with a delay after the click also runs.
     */
    void undo() throws Exception {
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        snackbar.performClick();
        AppTestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.idle();
    }

    String snackbarText() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void starReadAndPlayedTogglesChangeTheStoredItem() throws Exception {
        start();
        seed(4, 1);
        FeedItemListFragment list = open("Media", 4);
        // With one item seeded, that item sits at adapter position 1, which is why every menu call
        // here uses position 1.
        choose(list, 1, "Star / unstar");
        assertTrue(stored(1).getIsStar());
        assertEquals(View.VISIBLE, list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star).getVisibility());
        choose(list, 1, "Read / unread");
        assertTrue(stored(1).getIsRead());
        // A second read toggle must return the item to unread rather than leave it read.
        choose(list, 1, "Read / unread");
        assertFalse(stored(1).getIsRead());
        // Reloading rebuilds the list from storage, so the star must survive in the reloaded item
        // and not just in the old row.
        list.reloadItems();
        AppTestSupport.idle();
        assertTrue(list.adapter.getItemAt(1).getIsStar());
    }

    @Test
    public void thePlayedToggleFollowsTheDurationAndPosition() throws Exception {
        start();
        seed(4, 1);
        FeedItemListFragment list = open("Media", 4);
        FeedItem item = list.adapter.getItemAt(1);
        // Gives the in-memory item a media link before the Played toggle is exercised on it.
        item.setEnclosureLink("http://127.0.0.1:18080/media/episode-1.mp3");
        // Each case holds {duration, current position, expected stored position, expected read}.
        // For example, {3600, 1200, 3600, true} starts unread at 1200 and must end read at 3600.
        // {3600, 3600, 0, false} starts read and must end unread back at 0. With no duration,
        // {null, null, 1, true} must store position 1.
        Object[][] cases = {{null, null, 1, true}, {null, 1, 0, false}, {3600, 1200, 3600, true}, {3600, 3600, 0, false}};
        for (Object[] c : cases) {
            item.setEnclosureDuration((Integer) c[0]);
            item.setEnclosureCurrentPosition((Integer) c[1]);
            // The starting read state is the opposite of the expected one. It is set both in
            // memory and in the database so the toggle flips from a known state.
            item.setIsRead(!(Boolean) c[3]);
            activity.appContext.database.setRead(item, !(Boolean) c[3]);
            choose(list, 1, "Played / unplayed");
            // The case array is the assertion message, so a failure shows which row broke.
            assertEquals(Arrays.toString(c), c[2], stored(1).getEnclosureCurrentPosition());
            assertEquals(Arrays.toString(c), c[3], stored(1).getIsRead());
        }
    }

    @Test
    public void theMenuHidesWhatTheMetadataAndTheItemDoNotAllow() throws Exception {
        start();
        seed(3, 1);
        seed(1, 1);
        // Feed 3's item gets none of Delete, Go to channel, Download or Played, while feed 1's
        // item does offer Delete.
        List<String> fixtures = menu(open("Feed", 3), 1);
        assertFalse(fixtures.contains("Delete"));
        assertFalse(fixtures.contains("Go to channel"));
        assertFalse(fixtures.contains("Download"));
        assertFalse(fixtures.contains("Played / unplayed"));
        assertTrue(menu(open("Feed", 1), 1).contains("Delete"));
        activity.appContext.database.setStarred(2L, true);
        assertTrue(menu(open("FeedQuery", 6), 1).contains("Go to channel"));
        // Turning off the metadata's IsAllowDelete must remove Delete even for feed 1, which
        // offered it a moment earlier.
        activity.appContext.metadata.MetadataSetting.IsAllowDelete = false;
        assertFalse(menu(open("Feed", 1), 1).contains("Delete"));
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() throws Exception {
        start();
        seed(1, 2);
        FeedItemListFragment list = open("Feed", 1);
        choose(list, 1, "Delete");
        assertEquals(Arrays.asList("Feed 1 item 2"), titles(list));
        assertEquals("1 deleted", snackbarText());
        undo();
        // list() is fetched again instead of reusing the earlier fragment reference.
        assertEquals(2, titles(list()).size());
    }

    @Test
    public void deleteAllAndDeleteAllReadAskThenDeleteWithACountAndUndo() throws Exception {
        start();
        seed(1, 4);
        // Item 1 is starred and item 2 is read. Delete-all-read removes only item 2, leaving items
        // 1, 3 and 4. Delete-all then removes items 3 and 4 but keeps starred item 1, hence "2
        // deleted". Undo restores that last deletion, giving 3 rows.
        activity.appContext.database.setStarred(1L, true);
        activity.appContext.database.setRead(stored(2), true);
        FeedItemListFragment list = open("Feed", 1);
        menu(R.id.menu_deleteallread);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Feed 1 item 1", "Feed 1 item 3", "Feed 1 item 4"), titles(list()));
        assertEquals("1 deleted", snackbarText());
        menu(R.id.menu_delete_all);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Feed 1 item 1"), titles(list()));
        assertEquals("2 deleted", snackbarText());
        undo();
        assertEquals(3, titles(list()).size());
    }

    @Test
    public void markAllReadLeavesEveryItemReadWithAndWithoutTheConfirmation() throws Exception {
        start();
        seed(1, 3);
        seed(2, 2);
        open("Feed", 1);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, activity.appContext.database.countUnread(1L));
        assertEquals(2, activity.appContext.database.countUnread(2L));
        // commit() writes the setting at once, so the next mark-all-read runs without a dialog.
        // Feed 2 is then cleared through FeedGroup 7 with no click.
        activity.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAll", false).commit();
        open("FeedGroup", 7);
        menu(R.id.menu_mark_all_read);
        assertEquals(0, activity.appContext.database.countUnread(2L));
    }

    @Test
    public void unsubscribeHidesTheModuleAndGoesBack() throws Exception {
        start();
        open("Feed", 2);
        menu(R.id.menu_unsubscribe);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        AppTestSupport.idle();
        // After the unsubscribe is confirmed, the activity is back on the home list and the
        // unsubscribed module's title no longer appears in it.
        assertEquals(View.VISIBLE, activity.homeRecycler.getVisibility());
        assertFalse(AppTestSupport.visibleTexts(activity.homeRecycler).contains("Transfer Watch"));
    }

    @Test
    public void goToChannelOpensTheItemsFeedModule() throws Exception {
        start();
        seed(2, 1);
        activity.appContext.database.setStarred(1L, true);
        choose(open("FeedQuery", 6), 1, "Go to channel");
        assertEquals(Long.valueOf(2), list().moduleId);
        // The starred item belongs to feed 2, so Go to channel must open module 2 and put its name
        // in the toolbar.
        assertEquals("Transfer Watch", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    void search(String query) throws Exception {
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // Passing true submits the query as well as setting the text.
        searchView.setQuery(query, true);
        AppTestSupport.idle();
    }

    @Test
    public void searchFromAModuleAndFromAllShowsMatchesAndKeepsTheQuery() throws Exception {
        start();
        seed(1, 3);
        seed(2, 2);
        // With this SearchMode value, searching from feed 1's module must also return the match
        // from feed 2.
        activity.getSharedPreferences("settings", 0).edit().putInt("SearchMode", 2).commit();
        open("Feed", 1);
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(activity.isSearchOpen());
        search("item 2");
        assertEquals(Arrays.asList("Feed 1 item 2", "Feed 2 item 2"), titles(list()));
        activity.findViewById(R.id.bottom_bar_all).performClick();
        AppTestSupport.idle();
        search("nothing like it");
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        // Looper idling does not pass wall-clock time. The sleep adds a real pause before the
        // suggestions provider is read, which must hold one row for each of the two submitted
        // queries.
        Thread.sleep(300);
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.leicester.news.football.suggestion.provider/suggestions"), null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }
}
