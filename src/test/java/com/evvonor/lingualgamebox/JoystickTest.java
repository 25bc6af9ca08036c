/*
 * Robolectric test of joystick handling through MainActivity. Fake devices are added to the
 * InputManager shadow and polled, motion is sent from a known and an unknown device, a device is
 * removed and polled again, and the engine calls are compared in order.
 */
package com.evvonor.lingualgamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    /**
     * Builds a one-pointer ACTION_MOVE from the given device and source, with X and both hat axes
     * set and the other axes at zero.
     */
    private static MotionEvent motion(int device_id, int source, float x, float hat_x, float hat_y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hat_x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hat_y);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, device_id, 0, source, 0);
    }

    @Test
    public void joysticksComeAndGoAndTheirMotionReachesTheEngine() {
        MainActivity activity = StartGame.launch().get();
        InputManager input = activity.getSystemService(InputManager.class);
        int source = InputDevice.SOURCE_JOYSTICK;
        // Device 42 has X from 0 to 255 and two hat axes from -1 to 1, so it is announced with 1
        // axis and 1 hat.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(42).setName("stick").setSources(source)
                .addMotionRange(MotionEvent.AXIS_X, source, 0f, 255f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_HAT_X, source, -1f, 1f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_HAT_Y, source, -1f, 1f, 0f, 0f, 0f).build());
        // A keyboard without a joystick source, which polling must ignore.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(43).setName("keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        MainActivity.pollInputDevices();
        // The second poll adds nothing, because 42 is already registered; the expected list has
        // one nativeAddJoystick.
        MainActivity.pollInputDevices();
        // Filtered by the joystick class, only 42 is listed.
        assertArrayEquals(new int[] {42}, MainActivity.inputGetInputDeviceIds(InputDevice.SOURCE_CLASS_JOYSTICK));
        // X at 255 gives (255 - 0) / 255 * 2 - 1 = 1.0, and the hat values -1 and 1 round to -1
        // and 1.
        assertTrue(MainActivity.handleJoystickMotionEvent(motion(42, source, 255f, -1f, 1f)));
        // 43 was never registered, so its motion returns false and makes no call.
        assertFalse(MainActivity.handleJoystickMotionEvent(motion(43, InputDevice.SOURCE_KEYBOARD, 255f, 0f, 0f)));
        shadowOf(input).removeInputDevice(42);
        // The poll after the device is gone sends nativeRemoveJoystick(42).
        MainActivity.pollInputDevices();
        assertEquals(Arrays.asList("nativeAddJoystick(42, stick, 0, -1, 1, 1, 0)", "onNativeJoy(42, 0, 1.0)", "onNativeHat(42, 0, -1, 1)",
                "nativeRemoveJoystick(42)"), ShadowMainActivity.calls);
    }
}
