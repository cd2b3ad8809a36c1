/*
 * Drives the app without a device under Robolectric. start() launches the main screen, replays
 * each step from the tap property, and after every step waits for background work and follows any
 * screen the app started or finished. The screens and openedBy stacks are kept in step, so take()
 * always acts on the top activity and the intent that opened it is at hand when its result is
 * handed back. find() locates tap targets by their text, and fields or toolbars by their type. At
 * the end the top window is drawn twice into a PNG and its visible texts are printed.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The program's start (run by start.sh, not by the test suite): starts the stub servers, launches
 * MainActivity, then takes the steps given in -Dtap (comma separated, in order): a text taps it
 * ("long:Text" long-taps), "menu:Title" picks an action bar menu entry, "type:Hint=Value" types
 * into a field, "pull-to-refresh" pulls the shown list. Screens the app opens are followed, and
 * their results handed back. At the end it prints the texts on the screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Activities from the main screen upward; the top one receives every step and is the one drawn
     * at the end.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * One intent for each screen pushed above the main one, so it is always one shorter than
     * screens; receiveResult needs the exact intent that opened the finishing screen.
     */
    private final Deque<Intent> openedBy = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        AppTestSupport.startStubServers();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Called after the main screen's setup, so downloads that the steps start can finish
        // during the run.
        DownloadTest.allowDownloads();
        AppTestSupport.idle();
        // With no -Dtap the split yields a single empty string, which is skipped, so only the
        // screenshot and texts are produced; "menu:Sort by, Title" gives two trimmed steps.
        for (String step : System.getProperty("tap", "").split(",")) {
            if (step.trim().isEmpty())
                continue;
            take(step.trim());
            AppTestSupport.idle();
            follow();
        }
        // Images load when first drawn and then fade in: draw, wait, draw again.
        View root = screens.peek().get().getWindow().getDecorView().getRootView();
        // Sized to the root view as laid out, so the PNG holds the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // About two seconds of both real time and looper time: the sleep gives image loading on
        // other threads time to finish, and the looper advance runs the fades they post.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen texts ==");
        for (String text : AppTestSupport.visibleTexts(root))
            System.out.println(text);
        System.out.println("== screenshot: target/screen.png ==");
    }

    private void take(String step) throws Exception {
        Activity activity = screens.peek().get();
        View decor = activity.getWindow().getDecorView();
        System.out.println("step \"" + step + "\"");
        // Calls the shown fragment's refresh directly instead of simulating a drag; the cast fails
        // when the registered fragment is not a refresh listener.
        if (step.equals("pull-to-refresh")) {
            ((SwipeRefreshLayout.OnRefreshListener) ((MainActivity) activity).registeredFragment).onRefresh();
        } else if (step.startsWith("menu:")) {
            Menu menu = ((Toolbar) find(decor, null, Toolbar.class)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Every entry whose title equals the text after "menu:" is performed, so duplicate
                // titles all fire.
                if (menu.getItem(i).getTitle().toString().equals(step.substring(5)))
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        } else if (step.startsWith("type:")) {
            // Splits at the first "=" only, so the value may itself hold "=": "type:Search=a=b"
            // types "a=b" into the field whose hint is "Search". The step needs an "=", because
            // field[1] is read.
            String[] field = step.substring(5).split("=", 2);
            ((EditText) find(decor, field[0], EditText.class)).setText(field[1]);
        } else {
            boolean longTap = step.startsWith("long:");
            String text = step.substring(longTap ? 5 : 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A shown dialog is searched first, so its entries win over views with the same text
            // behind it. If it has no match, the search falls back to the screen.
            View target = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text, null) : null;
            // Up to ten tries. Each miss scrolls the first RecyclerView by half its height and
            // waits, so a row below the visible area can come into view. With no list, the same
            // search simply repeats.
            for (int i = 0; target == null && i < 10; i++) {
                target = find(decor, text, null);
                RecyclerView list = (RecyclerView) find(decor, null, RecyclerView.class);
                if (target == null && list != null) {
                    list.scrollBy(0, list.getHeight() / 2);
                    AppTestSupport.idle();
                }
            }
            if (target == null)
                System.out.println("(no \"" + text + "\" on the screen)");
            else if (longTap)
                target.performLongClick();
            else if (target.getParent() instanceof AdapterView) {
                // A row of an AdapterView is not clickable itself; performItemClick with the row's
                // position runs the list's item listener as a real tap would.
                AdapterView<?> rows = (AdapterView<?>) target.getParent();
                rows.performItemClick(target, rows.getPositionForView(target), 0);
            } else
                target.performClick();
        }
    }

    /** Opens the screens the app started; hands the results of finished ones back. */
    private void follow() throws Exception {
        // Each call handles one started or one finished screen and then recurses, so chains such
        // as a screen that opens another are followed until neither case holds.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            // The screen is built with the started intent itself, so it receives the extras the
            // app put in.
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(screen, started).setup());
            openedBy.push(started);
            AppTestSupport.idle();
            follow();
        } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            Activity finished = screens.pop().get();
            // The finished screen's result code and data go to the screen below it, together with
            // the intent that opened the finished one.
            shadowOf(screens.peek().get()).receiveResult(openedBy.pop(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            AppTestSupport.idle();
            follow();
        }
    }

    /** The first shown view with the text (or of the type) that a tap reaches: itself or a clickable parent. */
    private static View find(View view, String text, Class<?> type) {
        // A view that is hidden or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // With a type, the view must be of that type and, when text is given, carry that hint.
        // Without a type, the view must be a TextView whose text matches exactly.
        boolean match = type != null ? type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getHint()))
                : view instanceof TextView && text.contentEquals(((TextView) view).getText());
        if (match) {
            if (type != null)
                return view;
            // Walks up from the match to the first view that is clickable or is a row of an
            // AdapterView. A match with neither above it is not returned, and the search goes on
            // into its children.
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
                if (target.isClickable() || target.getParent() instanceof AdapterView)
                    return target;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
