/*
 * Robolectric tests of MainSurface and the start-up sequence. They cover the first surface running
 * stages 1 to 6, the conditions under which assets are extracted again, the fallback when there is
 * no external storage, what surface change and destruction send, pause and resume needing a
 * surface, and touch, key, pad and accelerometer forwarding. Engine calls are read from
 * ShadowMainActivity.calls.
 */
package com.evvonor.lingualgamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainSurfaceTest {

    /**
     * Calls surfaceDestroyed on each callback registered on the fake holder, which Robolectric
     * does not do on its own.
     */
    private static void destroySurface(SurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : shadowOf(MainActivity.surface_view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Test
    public void firstSurfaceRunsTheStartUpSequence() throws Exception {
        MainActivity activity = StartGame.launch().get();
        // The first surface moves the stage from 0 to 1 and starts the sequence.
        StartGame.createSurface(320, 470);
        // The splash is shown by stage 2 and cleared by the end.
        StartGame.runUntilStage(2);
        assertNotNull(MainActivity.splash_image_view.getDrawable());
        StartGame.runUntilStage(6);
        assertEquals(6, MainActivity.state_coroutine_stage);
        assertTrue(new File(activity.getCacheDir(), "README.txt").exists());
        assertTrue(new File(activity.getExternalCacheDir(), "README.txt").exists());
        // nativeStart receives the files, cache, external storage and external cache directories,
        // in that order.
        assertTrue(ShadowMainActivity.calls.contains("nativeStart(" + activity.getFilesDir() + ", " + activity.getCacheDir() + ", "
                + android.os.Environment.getExternalStorageDirectory() + ", " + activity.getExternalCacheDir() + ")"));
        // More than one further nativeLoop within 50 ms of looper time shows that the loop keeps
        // rescheduling itself on the main looper.
        int loops = Collections.frequency(ShadowMainActivity.calls, "nativeLoop()");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(Collections.frequency(ShadowMainActivity.calls, "nativeLoop()") > loops + 1);
        assertNull(MainActivity.splash_image_view.getDrawable());
        assertEquals(View.INVISIBLE, MainActivity.progress_view.getVisibility());

        // Assets are extracted again only when the marker is gone or older than the APK. (The
        // marker's time is set here, since Robolectric's clock in the activity stands in 1970.)
        new File(activity.getCacheDir(), "README.txt").delete();
        // The marker is made 1000 ms newer than the APK, so the deleted README is not extracted
        // again.
        new File(activity.getCacheDir(), "modified").setLastModified(new File(activity.getPackageCodePath()).lastModified() + 1000);
        // Setting the stage back to 1 and calling run_state_coroutine reruns the sequence without
        // a new surface.
        MainActivity.state_coroutine_stage = 1;
        activity.run_state_coroutine();
        StartGame.runUntilStage(6);
        assertFalse(new File(activity.getCacheDir(), "README.txt").exists());
        // Without the marker, extraction happens again.
        new File(activity.getCacheDir(), "modified").delete();
        MainActivity.state_coroutine_stage = 1;
        activity.run_state_coroutine();
        StartGame.runUntilStage(6);
        assertTrue(new File(activity.getCacheDir(), "README.txt").exists());
    }

    /** Android's answer while external storage is unavailable. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowNoExternalStorage extends ShadowContextImpl {
        @Implementation
        protected File getExternalCacheDir() {
            // null is what Android returns when external storage is unavailable.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoExternalStorage.class)
    public void extractionFailuresNeitherStopTheStartUpNorKeepFilesOpen() throws Exception {
        MainActivity activity = StartGame.launch().get();
        StartGame.createSurface(320, 470);
        StartGame.runUntilStage(6);
        assertEquals(6, MainActivity.state_coroutine_stage);
        // The fallback is cacheDir/external, which gets the README and is passed to nativeStart as
        // the fourth path.
        File external = new File(activity.getCacheDir(), "external");
        assertTrue(new File(external, "README.txt").exists());
        assertTrue(ShadowMainActivity.calls.contains("nativeStart(" + activity.getFilesDir() + ", " + activity.getCacheDir() + ", "
                + android.os.Environment.getExternalStorageDirectory() + ", " + external + ")"));

        // A full disk while an asset is copied.
        activity.extract_asset("internal/README.txt", "/dev/full");
        // Writes to /dev/full fail with no space left, and the failed copy must not leave it open.
        assertFalse(StartGame.openFiles().contains("/dev/full"));
    }

    @Test
    public void surfaceChangeAndDestroyReachTheEngine() {
        StartGame.launch();
        // Stage 6 keeps createSurface from starting the sequence, so only the surface calls are
        // recorded.
        MainActivity.state_coroutine_stage = 6;
        SurfaceHolder holder = StartGame.createSurface(640, 480);
        assertTrue(MainActivity.mIsSurfaceReady);
        // handleResume adds no call here; pauseAndResumeReachTheEngineOnlyWithASurface shows that
        // resume waits for window focus.
        assertEquals(Arrays.asList("onNativeResize(640, 480, 1)", "onNativeSurfaceChanged()"), ShadowMainActivity.calls);
        ShadowMainActivity.clear();
        destroySurface(holder);
        assertFalse(MainActivity.mIsSurfaceReady);
        // Destruction pauses first (nativePause and one nativeLoop), then reports the lost
        // surface.
        assertEquals(Arrays.asList("nativePause()", "nativeLoop()", "onNativeSurfaceDestroyed()"), ShadowMainActivity.calls);
    }

    @Test
    public void pauseAndResumeReachTheEngineOnlyWithASurface() {
        ActivityController<MainActivity> controller = StartGame.launch();
        MainActivity.state_coroutine_stage = 6;
        // Without a surface, pause and resume make no engine call.
        controller.pause().resume();
        assertTrue(ShadowMainActivity.calls.isEmpty());
        StartGame.createSurface(320, 470);
        ShadowMainActivity.clear();
        controller.pause();
        // The activity pause and the direct call together give one nativePause and one nativeLoop.
        MainActivity.handlePause();
        assertEquals(Arrays.asList("nativePause()", "nativeLoop()"), ShadowMainActivity.calls);
        controller.resume();
        // Resume alone does not resume the engine; window focus adds nativeResume as the third
        // call.
        assertFalse(ShadowMainActivity.calls.contains("nativeResume()"));
        controller.get().onWindowFocusChanged(true);
        assertEquals("nativeResume()", ShadowMainActivity.calls.get(2));
    }

    @Test
    public void eachPointerOfATouchReachesTheEngine() {
        StartGame.launch();
        MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
        MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
        first.id = 0;
        second.id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = 10; a.y = 20; a.pressure = 0.5f;
        b.x = 30; b.y = 40; b.pressure = 1f;
        // ACTION_POINTER_DOWN for pointer index 1; the masked action 5 is sent for both pointers
        // with device id 3.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new MotionEvent.PointerProperties[] {first, second}, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 3, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        assertTrue(MainActivity.surface_view.dispatchTouchEvent(event));
        assertEquals(Arrays.asList("onNativeTouch(3, 0, 5, 10.0, 20.0, 0.5)", "onNativeTouch(3, 1, 5, 30.0, 40.0, 1.0)"), ShadowMainActivity.calls);
    }

    @Test
    public void keysAndPadButtonsReachTheEngine() {
        MainActivity activity = StartGame.launch().get();
        // KEYCODE_A (29) down and up go to the engine as plain keys.
        MainActivity.surface_view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        MainActivity.surface_view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // A pad that the engine does not know falls back to a key; a known one stays with the pad.
        KeyEvent button = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Pad 7 is not yet known to the engine, so the down gives onNativePadDown(7, 96) and then
        // onNativeKeyDown(96).
        MainActivity.surface_view.dispatchKeyEvent(button);
        // Registers pad 7, so the up that follows gives only onNativePadUp.
        MainActivity.nativeAddJoystick(7, "pad", 0, -1, 2, 0, 0);
        MainActivity.surface_view.dispatchKeyEvent(KeyEvent.changeAction(button, KeyEvent.ACTION_UP));
        assertEquals(Arrays.asList("onNativeKeyDown(29)", "onNativeKeyUp(29)", "onNativePadDown(7, 96)", "onNativeKeyDown(96)",
                "nativeAddJoystick(7, pad, 0, -1, 2, 0, 0)", "onNativePadUp(7, 96)"), ShadowMainActivity.calls);
        // Volume keys stay with the system.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The volume key adds no engine call; the count stays at 6.
        assertEquals(6, ShadowMainActivity.calls.size());
    }

    @Test
    public void accelerometerReachesTheEngineWhileTheSurfaceExists() {
        MainActivity activity = StartGame.launch().get();
        MainActivity.state_coroutine_stage = 6;
        SensorManager sensors = (SensorManager) activity.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the surface exists, so surfaceCreated finds and registers it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SurfaceHolder holder = StartGame.createSurface(320, 470);
        ShadowMainActivity.clear();
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, new float[] {1f, 2f, 9.8f}));
        // The three values arrive in order.
        assertEquals(Arrays.asList("onNativeAccel(1.0, 2.0, 9.8)"), ShadowMainActivity.calls);
        destroySurface(holder);
        // Destroying the surface unregisters the listener.
        assertFalse(shadowOf(sensors).hasListener(MainActivity.surface_view));
    }
}
