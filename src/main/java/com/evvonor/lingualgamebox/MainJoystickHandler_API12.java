/*
 * Keeps a list of joystick devices in step with the system. Each pollInputDevices call announces
 * new devices that have a joystick source to the engine, after splitting their motion ranges into
 * plain axes and hat axes, and announces the removal of devices whose id the system no longer
 * lists. handleMotionEvent looks the event's device up in that same list, so a device's motion is
 * forwarded only after a poll has registered it. Axis and hat numbers sent to the engine are
 * positions in the lists built at poll time, not Android axis constants.
 */
package com.evvonor.lingualgamebox;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Joysticks from API 12 on: devices with a joystick source are added to and removed from the
 * engine as they come and go, and their axes and hats reach it.
 */
public class MainJoystickHandler_API12 extends MainJoystickHandler {

    /**
     * Prefix of the lines this class prints to standard error.
     */
    private static final String PREFIX = "Java: MainJoystickHandler_API12: ";

    /**
     * One registered device, with its motion ranges of joystick source in the order the device
     * reports them; a range's list position is the index the engine sees.
     */
    static class MainJoystick {
        public int device_id;
        public String name;
        public ArrayList<InputDevice.MotionRange> axes = new ArrayList<InputDevice.MotionRange>();
        // Hat axes come in x, y pairs.
        public ArrayList<InputDevice.MotionRange> hats = new ArrayList<InputDevice.MotionRange>();
    }

    /**
     * Devices announced with nativeAddJoystick and not yet removed; an id appears at most once,
     * because pollInputDevices skips ids already here.
     */
    private ArrayList<MainJoystick> mJoysticks = new ArrayList<MainJoystick>();

    /**
     * Linear search by id; null means the device was never registered or was removed, which
     * handleMotionEvent treats as not a joystick.
     */
    public MainJoystick getJoystick( int device_id ) {
        for ( MainJoystick joystick: this.mJoysticks ) {
            if ( joystick.device_id == device_id ) return joystick;
        }
        return null;
    }

    @Override
    public void pollInputDevices() {
        // The ids are read once, so the adding pass and the removal pass below work from the same
        // snapshot.
        int[] device_ids = InputDevice.getDeviceIds();
        for ( int device_id: device_ids ) {
            InputDevice device = InputDevice.getDevice( device_id );
            // Skips devices already registered, ids the system no longer resolves (null), and
            // devices with no joystick-class source bit.
            if ( this.getJoystick( device_id ) != null || device == null || ( device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK ) == 0 ) continue;
            MainJoystick joystick = new MainJoystick();
            joystick.device_id = device_id;
            joystick.name = device.getName();
            for ( InputDevice.MotionRange range: device.getMotionRanges() ) {
                // Ranges of another source on the same device are left out, so they are not
                // counted as axes.
                if ( ( range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK ) == 0 ) continue;
                if ( range.getAxis() == MotionEvent.AXIS_HAT_X || range.getAxis() == MotionEvent.AXIS_HAT_Y ) {
                    joystick.hats.add( range );
                } else {
                    joystick.axes.add( range );
                }
            }
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "joystick added: " + device_id + " " + joystick.name );
            // The hat count sent is hats.size() / 2: an X and a Y hat range give 1 hat, and a lone
            // hat axis gives 0.
            this.mJoysticks.add( joystick );
            // The button count is not known here, hence -1.
            MainActivity.nativeAddJoystick( device_id, joystick.name, 0, -1, joystick.axes.size(), joystick.hats.size() / 2, 0 );
        }
        // Removals are collected first and applied after the loop, since removing from mJoysticks
        // inside its for-each would throw ConcurrentModificationException.
        ArrayList<MainJoystick> removed = new ArrayList<MainJoystick>();
        for ( MainJoystick joystick: this.mJoysticks ) {
            boolean present = false;
            for ( int device_id: device_ids ) {
                // The OR collects a match over every id; the loop does not stop at the first one.
                present |= ( joystick.device_id == device_id );
            }
            if ( !present ) removed.add( joystick );
        }
        for ( MainJoystick joystick: removed ) {
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "joystick removed: " + joystick.device_id );
            this.mJoysticks.remove( joystick );
            MainActivity.nativeRemoveJoystick( joystick.device_id );
        }
    }

    @Override
    public boolean handleMotionEvent( MotionEvent event ) {
        // Motion from a device that no poll has registered returns false, so the caller can hand
        // it on.
        MainJoystick joystick = this.getJoystick( event.getDeviceId() );
        // Only ACTION_MOVE events from a joystick-class source reach the engine.
        if ( joystick == null || ( event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK ) == 0 || event.getActionMasked() != MotionEvent.ACTION_MOVE ) {
            return false;
        }
        // Example: a range of 0 to 255 and a value of 255 give (255 - 0) / 255 * 2 - 1 = 1.0; a
        // value of 0 gives -1.0.
        for ( int i = 0; i < joystick.axes.size(); i++ ) {
            InputDevice.MotionRange range = joystick.axes.get( i );
            // Scaled from the axis' range to -1..1.
            MainActivity.onNativeJoy( joystick.device_id, i, ( event.getAxisValue( range.getAxis() ) - range.getMin() ) / range.getRange() * 2.0f - 1.0f );
        }
        // i + 1 < size stops before an unpaired last range; ranges 0 and 1 become hat 0, ranges 2
        // and 3 become hat 1.
        for ( int i = 0; i + 1 < joystick.hats.size(); i += 2 ) {
            // Rounding snaps the float to the nearest int, so -0.9 is sent as -1 and 0.3 as 0.
            int x = Math.round( event.getAxisValue( joystick.hats.get( i ).getAxis() ) );
            int y = Math.round( event.getAxisValue( joystick.hats.get( i + 1 ).getAxis() ) );
            MainActivity.onNativeHat( joystick.device_id, i / 2, x, y );
        }
        // true tells the caller that the event was consumed.
        return true;
    }
}
