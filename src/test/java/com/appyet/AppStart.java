package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.leicester.news.football.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The program's start (run by start.sh, not by the test suite): starts the stub servers, launches
 * MainActivity, taps the texts given in -Dtap (comma separated, in order; "menu:Title" picks an
 * action bar menu entry, "pull-to-refresh" pulls the shown list, "long:Text" long-taps), then prints the texts
 * on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestSupport.startStubServers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadTest.allowDownloads();
        AppTestSupport.idle();
        String taps = System.getProperty("tap", "");
        for (String text : taps.split(",")) {
            if (text.isEmpty())
                continue;
            if (text.trim().equals("pull-to-refresh")) {
                ((SwipeRefreshLayout.OnRefreshListener) activity.registeredFragment).onRefresh();
                AppTestSupport.idle();
                continue;
            }
            if (text.trim().startsWith("menu:")) {
                Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equals(text.trim().substring(5)))
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                }
                AppTestSupport.idle();
                continue;
            }
            boolean longTap = text.trim().startsWith("long:");
            String shown = text.trim().substring(longTap ? 5 : 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View target = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), shown) : null;
            if (target == null)
                target = find(activity.getWindow().getDecorView(), shown);
            System.out.println(target == null ? "(no \"" + shown + "\" on the screen)" : "tap \"" + text + "\"");
            while (target != null && !target.isClickable() && target.getParent() instanceof View)
                target = (View) target.getParent();
            if (target != null && longTap)
                target.performLongClick();
            else if (target != null)
                target.performClick();
            AppTestSupport.idle();
        }
        // Images load when first drawn and then fade in: draw, wait, draw again.
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
