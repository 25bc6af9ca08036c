// The start: runs MainActivity in Robolectric as Android launches it, with the engine stand-in
// (ShadowMainActivity) answering its native calls. It plays the window system's part for the game
// surface, runs the looper until the start-up sequence reaches stage 6, and prints the log
// java.txt and the engine's record of calls. Run it with `mvn test -Dtest=StartGame`; the tests
// use its steps too.
package com.evvonor.lingualgamebox;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    /** Android's launch of the activity, with the engine's state as at a process start. */
    public static ActivityController<MainActivity> launch() {
        ShadowMainActivity.clear();
        MainActivity.state_coroutine_stage = 0;
        MainActivity.mIsPaused = MainActivity.mIsSurfaceReady = MainActivity.mHasFocus = false;
        MainActivity.input_view_focused = false;
        MainActivity.mAudioTrack = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The window system creates the game surface with a size. */
    public static SurfaceHolder createSurface(int width, int height) {
        SurfaceHolder holder = MainActivity.surface_view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(MainActivity.surface_view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            // Created, then changed, as the window system reports a new surface.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return holder;
    }

    /** Runs the main looper, and lets the extraction thread work, until the given stage. */
    public static void runUntilStage(int stage) throws InterruptedException {
        // Returns after 300 rounds (30 s of looper time, 3 s asleep) even short of the stage;
        // callers check it.
        for (int i = 0; i < 300 && MainActivity.state_coroutine_stage < stage; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    public static File log() {
        return new File(Environment.getExternalStorageDirectory(), "Lingual Game-Box/java.txt");
    }

    /** The paths of the files that this process holds open (Linux). */
    public static List<String> openFiles() throws IOException {
        List<String> paths = new ArrayList<>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor closed since the listing is skipped.
                    paths.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return paths;
    }

    @Test
    public void start() throws Exception {
        // The static block points System.out at java.txt: the console is kept first.
        PrintStream console = System.out;
        launch();
        createSurface(320, 470);
        runUntilStage(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        console.println("==== " + log() + " ====");
        console.println(new String(Files.readAllBytes(log().toPath()), "UTF-8"));
        console.println("==== Start-up stage: " + MainActivity.state_coroutine_stage + "; the engine's calls ====");
        String last = null;
        int repeats = 0;
        synchronized (ShadowMainActivity.calls) {
            for (String call : ShadowMainActivity.calls) {
                if (call.equals(last)) {
                    repeats++;
                    continue;
                }
                if (repeats > 0) console.println("  (and " + repeats + " more)");
                console.println(call);
                last = call;
                repeats = 0;
            }
        }
        if (repeats > 0) console.println("  (and " + repeats + " more)");
    }
}
