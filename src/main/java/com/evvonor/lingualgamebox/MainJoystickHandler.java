package com.evvonor.lingualgamebox;

import android.view.MotionEvent;

/**
 * For systems without joystick axes (before API 12): no joystick is found and no motion is
 * handled.
 */
public class MainJoystickHandler {

    /**
     * Returns true when the event was a joystick's and reached the engine.
     */
    public boolean handleMotionEvent( MotionEvent event ) {
        return false;
    }

    /**
     * Nothing to poll, since no joystick is ever added here.
     */
    public void pollInputDevices() {
    }
}
