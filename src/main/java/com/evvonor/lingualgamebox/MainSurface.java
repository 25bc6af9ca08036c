/*
 * Connects a SurfaceView to the engine through MainActivity's static methods. The surface
 * callbacks pass on the size and the loss of the surface, drive MainActivity's pause and resume,
 * and keep the shared mIsSurfaceReady flag, which is set true before handleResume and false after
 * handlePause. The accelerometer is registered from surface creation until destruction. Key, touch
 * and generic-motion listeners forward input. The first surfaceChanged seen while
 * state_coroutine_stage is 0 starts the start-up sequence.
 */
package com.evvonor.lingualgamebox;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The game surface. It hands the engine its surface, touches, keys, joystick motion and the
 * accelerometer, and starts the start-up sequence the first time it is ready.
 */
public class MainSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, View.OnGenericMotionListener, SensorEventListener {

    private static final String PREFIX = "Java: MainSurface: ";
    /**
     * Static, so each new MainSurface replaces it with the manager of its own context;
     * enableSensor reads it.
     */
    protected static SensorManager mSensorManager;

    public MainSurface( Context context ) {
        super( context );
        this.getHolder().addCallback( this );
        this.setFocusable( true );
        this.setFocusableInTouchMode( true );
        // Asks for focus so that key events come to this view.
        this.requestFocus();
        this.setOnKeyListener( this );
        this.setOnTouchListener( this );
        this.setOnGenericMotionListener( this );
        MainSurface.mSensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
    }

    public Surface getNativeSurface() {
        return this.getHolder().getSurface();
    }

    // ----------  Surface Callbacks  ----------

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "surfaceCreated()" );
        // On a device without an accelerometer, enableSensor returns without registering anything.
        this.enableSensor( Sensor.TYPE_ACCELEROMETER, true );
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "surfaceDestroyed()" );
        // Paused while the surface still counts as ready, since handlePause needs it.
        MainActivity.handlePause();
        // From here on, handlePause and handleResume see no surface; MainSurfaceTest shows that
        // pause and resume reach the engine only while one exists.
        MainActivity.mIsSurfaceReady = false;
        MainActivity.onNativeSurfaceDestroyed();
        this.enableSensor( Sensor.TYPE_ACCELEROMETER, false );
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "surfaceChanged(): " + width + "x" + height + ", format " + format );
        // The order is resize, change notice, ready flag, then resume; MainSurfaceTest expects
        // onNativeResize before onNativeSurfaceChanged.
        MainActivity.onNativeResize( width, height, format );
        MainActivity.onNativeSurfaceChanged();
        // Set before handleResume, because resume reaches the engine only while the surface is
        // ready.
        MainActivity.mIsSurfaceReady = true;
        MainActivity.handleResume();
        // The start-up sequence starts once, the first time the surface is ready.
        if ( MainActivity.state_coroutine_stage == 0 ) {
            // The stage moves to 1 before the sequence runs, so later surfaceChanged calls
            // (resizes, recreation) do not start it again.
            MainActivity.state_coroutine_stage = 1;
            MainActivity.activity.run_state_coroutine();
        }
    }

    // ----------  Input  ----------

    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {
        // Buttons of a game pad or joystick go to the engine's pads first, and stay there when it
        // takes them.
        int source = event.getSource();
        // Each test compares all bits of the constant, since SOURCE_GAMEPAD and SOURCE_JOYSTICK
        // each combine a class bit with a device bit.
        if ( ( source & InputDevice.SOURCE_GAMEPAD ) == InputDevice.SOURCE_GAMEPAD || ( source & InputDevice.SOURCE_JOYSTICK ) == InputDevice.SOURCE_JOYSTICK ) {
            // A result of 0 means the engine took the button. Any other result falls through and
            // the button is also sent as a key, as the test's unknown pad 7 shows:
            // onNativePadDown(7, 96), then onNativeKeyDown(96).
            if ( event.getAction() == KeyEvent.ACTION_DOWN && MainActivity.onNativePadDown( event.getDeviceId(), keyCode ) == 0 ) return true;
            if ( event.getAction() == KeyEvent.ACTION_UP && MainActivity.onNativePadUp( event.getDeviceId(), keyCode ) == 0 ) return true;
        }
        // Actions other than down and up return false, leaving them to the system.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            MainActivity.onNativeKeyDown( keyCode );
            return true;
        } else if ( event.getAction() == KeyEvent.ACTION_UP ) {
            MainActivity.onNativeKeyUp( keyCode );
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // The masked action is sent with every pointer, so for a second finger each pointer goes
        // with ACTION_POINTER_DOWN (5), not only the one that changed.
        int action = event.getActionMasked();
        for ( int i = 0; i < event.getPointerCount(); i++ ) {
            MainActivity.onNativeTouch( event.getDeviceId(), event.getPointerId( i ), action, event.getX( i ), event.getY( i ), event.getPressure( i ) );
        }
        return true;
    }

    @Override
    public boolean onGenericMotion( View v, MotionEvent event ) {
        // false lets the view system keep handling motion that is not a registered joystick's.
        return MainActivity.handleJoystickMotionEvent( event );
    }

    // ----------  Sensors  ----------

    public void enableSensor( int sensor_type, boolean enabled ) {
        // getDefaultSensor returns null when the device lacks the type; then nothing is registered
        // or unregistered.
        Sensor sensor = MainSurface.mSensorManager.getDefaultSensor( sensor_type );
        if ( sensor == null ) return;
        if ( enabled ) {
            MainSurface.mSensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_GAME, null );
        } else {
            MainSurface.mSensorManager.unregisterListener( this, sensor );
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy ) {
    }

    @Override
    public void onSensorChanged( SensorEvent event ) {
        // values[0..2] are the x, y and z acceleration in the Android sensor convention.
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            MainActivity.onNativeAccel( event.values[0], event.values[1], event.values[2] );
        }
    }
}
