/*
 * Holds the helpers shared by the tests and the start. The static helpers start the stub servers,
 * wait for the app's background work and collect visible texts. The instance helpers, used by
 * subclasses, all read the activity field, so start() must run before them. A test typically calls
 * start, then seed to store items, then open to switch module and get the list fragment, then
 * menu, pick or choose to drive menus and dialogs. Each of these steps ends with idle(), so the
 * next assertion sees the work it triggered already finished.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.leicester.news.football.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.BackgroundTask;
import app.feed.list.FeedItemListFragment;

/**
 * What the tests and the start share: the stub servers, waiting for the app's work, the screen's
 * texts; and for the tests, the app started, items stored, modules opened.
 */
public abstract class AppTestSupport {
    /**
     * Set by start(); every instance helper below reads activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Stores count items in the feed, the newest first ("Feed N item 1" is the newest). */
    void seed(long feedId, int count) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            FeedItem item = new FeedItem();
            item.setTitle("Feed " + feedId + " item " + i);
            item.setLink("http://127.0.0.1/" + feedId + "/" + i);
            // Each item is a minute times feedId older than the one before. Feed 1's items are 1,
            // 2 and 3 minutes before the base time, and feed 4's are 4 and 8 minutes before it. So
            // item 1 is always the newest of its feed, and feed 1's items 3 is still newer than
            // feed 4's item 1.
            item.setPubDate(new Date(1_800_000_000_000L - i * 60_000L * feedId));
            items.add(item);
        }
        activity.appContext.database.saveNewItems(feed, items);
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppTestSupport.idle();
    }

    FeedItemListFragment open(String type, long moduleId) throws Exception {
        activity.openModule(type, moduleId, null, true, false);
        AppTestSupport.idle();
        return list();
    }

    FeedItemListFragment list() {
        // Whatever fragment the activity last registered; the cast fails when the shown module is
        // not a feed item list.
        return (FeedItemListFragment) activity.registeredFragment;
    }

    static List<String> titles(FeedItemListFragment list) {
        List<String> titles = new ArrayList<>();
        // The adapter holds null placeholder rows; they are skipped, so only real titles are
        // compared.
        for (FeedItem item : list.adapter.getItems())
            if (item != null)
                titles.add(item.getTitle());
        return titles;
    }

    void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppTestSupport.idle();
    }

    void pick(int position) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks by position in the latest dialog, which must be an AlertDialog showing a list; no
        // row view is passed.
        dialog.getListView().performItemClick(null, position, position);
        AppTestSupport.idle();
    }


    /** The entries of the item menu of the list's row at position. */
    List<String> menu(FeedItemListFragment list, int position) throws Exception {
        list.showItemMenu(position);
        AppTestSupport.idle();
        // The item menu is a bottom sheet dialog; its entries are read as the visible texts of
        // that sheet.
        return AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet));
    }

    void choose(FeedItemListFragment list, int position, String entry) throws Exception {
        menu(list, position);
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        click(sheet, entry);
        AppTestSupport.idle();
    }

    /**
     * Depth-first search that clicks the first TextView whose text is exactly equal.
     * performClick's result is returned, so a match with no click listener gives false and the
     * search continues with later siblings.
     */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    void refresh(FeedItemListFragment list) throws Exception {
        list.onRefresh();
        AppTestSupport.idle();
    }

    /** Starts the stub feed/media and forum servers on loopback unless they already run. */
    public static void startStubServers() throws Exception {
        // Resolved against the working directory, so runs must start where stubs/ lies.
        File stubs = new File("stubs").getAbsoluteFile();
        // Port 18080 serves the files under stubs/web; port 18081 runs the forum script.
        start(18080, "python3", "-m", "http.server", "18080", "--bind", "127.0.0.1", "--directory", new File(stubs, "web").getPath());
        start(18081, "python3", new File(stubs, "forum_server.py").getPath(), "18081");
    }

    private static void start(int port, String... command) throws Exception {
        // A server already listening, for example one started by an earlier test in the same JVM,
        // is reused.
        if (listening(port))
            return;
        // Output and errors go to target/stub-<port>.log, so the target directory must exist.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-" + port + ".log")).start();
        // The child server process is ended when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to about 10 s (100 × 100 ms) for the port to accept; if it never does, the
        // method returns without error.
        for (int i = 0; i < 100 && !listening(port); i++)
            Thread.sleep(100);
    }

    private static boolean listening(int port) {
        // An accepted connection means a server is listening; any failure, such as a refused
        // connection, means none is.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until every background task has finished (bounded). */
    public static void idle() throws InterruptedException {
        // Up to 500 rounds of about 10 ms each, so roughly 5 s plus the looper work, before giving
        // up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (BackgroundTask.allFinished()) {
                // Checked twice because draining the looper can run results that start new
                // background tasks. The method returns only when tasks are finished both before
                // and after a second drain.
                shadowOf(Looper.getMainLooper()).idle();
                if (BackgroundTask.allFinished())
                    return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background tasks did not finish");
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views are left out together with their subtrees, and empty texts are left out
        // too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
