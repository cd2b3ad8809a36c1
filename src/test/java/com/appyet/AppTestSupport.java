package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;

/** What the tests and the start share: the stub servers, waiting for the app's work, the screen's texts. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the stub feed/media and forum servers on loopback unless they already run. */
    public static void startStubServers() throws Exception {
        File stubs = new File("stubs").getAbsoluteFile();
        start(18080, "python3", "-m", "http.server", "18080", "--bind", "127.0.0.1", "--directory", new File(stubs, "web").getPath());
        start(18081, "python3", new File(stubs, "forum_server.py").getPath(), "18081");
    }

    private static void start(int port, String... command) throws Exception {
        if (listening(port))
            return;
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-" + port + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(port); i++)
            Thread.sleep(100);
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until every background task has finished (bounded). */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (BackgroundTask.allFinished()) {
                shadowOf(Looper.getMainLooper()).idle();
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
