// Stand-in for the native engine (the SDL2 and Python libraries that MainActivity's static block
// loads): a Robolectric shadow of MainActivity's native methods. Each call is recorded with its
// arguments, in order, for the start and the tests to read. The int methods answer as an engine
// would: 0 when taken, and -1 from onNativePadDown/onNativePadUp for a device that never reached
// nativeAddJoystick. Naming MainActivity here has Robolectric instrument it, which makes its
// System.loadLibrary calls no-ops.
package com.evvonor.lingualgamebox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<Integer> joysticks = new HashSet<Integer>();

    /** Forgets the calls and the joysticks, for a new run. */
    public static void clear() {
        calls.clear();
        joysticks.clear();
    }

    private static int record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append("(");
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(")").toString());
        return 0;
    }

    @Implementation
    protected static void nativeStart(String files_path, String cache_path, String external_path, String external_cache_path) {
        record("nativeStart", files_path, cache_path, external_path, external_cache_path);
    }

    @Implementation
    protected static void nativeStop() {
        record("nativeStop");
    }

    @Implementation
    protected static void nativeLoop() {
        record("nativeLoop");
    }

    @Implementation
    protected static void nativeLowMemory() {
        record("nativeLowMemory");
    }

    @Implementation
    protected static void nativePause() {
        record("nativePause");
    }

    @Implementation
    protected static void nativeQuit() {
        record("nativeQuit", MainActivity.mExitCalledFromJava);
    }

    @Implementation
    protected static void nativeResume() {
        record("nativeResume");
    }

    @Implementation
    protected static void onNativeKeyDown(int keycode) {
        record("onNativeKeyDown", keycode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keycode) {
        record("onNativeKeyUp", keycode);
    }

    @Implementation
    protected static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
        record("onNativeTouch", touchDevId, pointerFingerId, action, x, y, p);
    }

    @Implementation
    protected static void onNativeAccel(float x, float y, float z) {
        record("onNativeAccel", x, y, z);
    }

    @Implementation
    protected static int nativeAddJoystick(int device_id, String name, int is_accelerometer, int nbuttons, int naxes, int nhats, int nballs) {
        joysticks.add(device_id);
        // This always answers 0, even for a device id already added, whereas SDL2 answers -1 for a
        // duplicate id.
        return record("nativeAddJoystick", device_id, name, is_accelerometer, nbuttons, naxes, nhats, nballs);
    }

    @Implementation
    protected static int nativeRemoveJoystick(int device_id) {
        joysticks.remove(device_id);
        // This answers 0 even for an id never added, whereas SDL2 answers -1 when no such device
        // is found.
        return record("nativeRemoveJoystick", device_id);
    }

    @Implementation
    protected static int onNativePadDown(int device_id, int keycode) {
        record("onNativePadDown", device_id, keycode);
        // Only the device is checked here, so an added device answers 0 for any keycode, whereas
        // SDL2 also answers -1 for a keycode that maps to no gamepad button.
        return joysticks.contains(device_id) ? 0 : -1;
    }

    @Implementation
    protected static int onNativePadUp(int device_id, int keycode) {
        record("onNativePadUp", device_id, keycode);
        return joysticks.contains(device_id) ? 0 : -1;
    }

    @Implementation
    protected static void onNativeJoy(int device_id, int axis, float value) {
        record("onNativeJoy", device_id, axis, value);
    }

    @Implementation
    protected static void onNativeHat(int device_id, int hat_id, int x, int y) {
        record("onNativeHat", device_id, hat_id, x, y);
    }

    @Implementation
    protected static void onNativeResize(int x, int y, int format) {
        record("onNativeResize", x, y, format);
    }

    @Implementation
    protected static void nativeFlipBuffers() {
        record("nativeFlipBuffers");
    }

    @Implementation
    protected static void onNativeSurfaceChanged() {
        record("onNativeSurfaceChanged");
    }

    @Implementation
    protected static void onNativeSurfaceDestroyed() {
        record("onNativeSurfaceDestroyed");
    }
}
