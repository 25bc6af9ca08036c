/*
 * Robolectric test that launching MainActivity sets the static activity, builds the view tree in a
 * fixed order, and writes the start-up lines to the log file.
 */
package com.evvonor.lingualgamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBuildsTheViewsAndWritesTheLog() throws Exception {
        MainActivity activity = StartGame.launch().get();
        assertSame(activity, MainActivity.activity);
        // The child indices fix the order: the frame holding the surface at 0, splash at 1, input
        // at 2, progress at 3.
        assertSame(MainActivity.surface_frame_view, MainActivity.main_view.getChildAt(0));
        assertEquals(LinearLayout.VERTICAL, MainActivity.surface_frame_view.getOrientation());
        assertSame(MainActivity.surface_view, MainActivity.surface_frame_view.getChildAt(0));
        assertSame(MainActivity.splash_image_view, MainActivity.main_view.getChildAt(1));
        // The splash has no image at launch; MainSurfaceTest shows it set by stage 2 of the
        // start-up sequence.
        assertNull(MainActivity.splash_image_view.getDrawable());
        assertSame(MainActivity.input_view, MainActivity.main_view.getChildAt(2));
        assertSame(MainActivity.progress_view, MainActivity.main_view.getChildAt(3));
        assertEquals(View.INVISIBLE, MainActivity.progress_view.getVisibility());
        // The log file must contain the library-loading line and the onCreate line with the input
        // focus state.
        String log = new String(Files.readAllBytes(StartGame.log().toPath()), "UTF-8");
        assertTrue(log, log.contains("Loading native shared libraries...done"));
        assertTrue(log, log.contains("onCreate() input_view_focused=false"));
    }
}
