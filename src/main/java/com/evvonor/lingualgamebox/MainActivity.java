/*
 * Hosts a native game engine inside one Android activity and gives the native side static entry
 * points for the screen, audio, input, dialogs, ad banners and file handling. The static
 * initializer sends stdout and stderr to a log file and loads the native libraries. onCreate
 * builds the view stack of surface, splash, hidden input view and progress overlay.
 * run_state_coroutine then works through numbered stages: it extracts packaged assets on a worker
 * thread, calls nativeStart, and finally calls nativeLoop every few milliseconds. Nearly all state
 * sits in public static fields, so every static helper relies on onCreate having set activity and
 * the views first. Dialog and banner outcomes are written into the static result arrays by UI
 * callbacks rather than returned.
 */
package com.evvonor.lingualgamebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Only one instance is tracked at a time, through the static field activity. Each later onCreate
 * replaces it, and the static helpers always act on the newest instance.
 */
public class MainActivity extends Activity {

    /**
     * Written after the timestamp on every log line, so entries from this class can be told apart
     * from the date picker's lines in the shared log file.
     */
    private static final String PREFIX = "Java: MainActivity: ";
    /**
     * Set in onCreate before anything else. Static helpers such as setActivityTitle and
     * set_progress dereference it, so they must not run before the first onCreate.
     */
    public static MainActivity activity = null;
    /**
     * True from onResume until onPause, and it also follows window focus. The banner code only
     * resumes WebView timers while this is true.
     */
    public static boolean is_application_active = false;
    /**
     * Startup stage driven by run_state_coroutine. At 0 nothing runs and the method keeps polling,
     * 1 starts extraction, 2 waits for the worker, 3 shows progress, 4 runs nativeStart, 5 starts
     * the loop, and 6 ends the polling.
     */
    public static int state_coroutine_stage = 0;
    /**
     * Root FrameLayout. Children added later are drawn on top, so the stack from bottom to top is
     * surface frame, splash image, input view, progress overlay.
     */
    public static FrameLayout main_view = null;
    /**
     * Vertical LinearLayout around the surface. A banner inserted at index 0 therefore pushes the
     * surface down instead of covering it.
     */
    public static LinearLayout surface_frame_view = null;
    public static ImageView splash_image_view = null;
    public static MainSurface surface_view = null;
    /**
     * Focus target for the soft keyboard. input_view_focused records whether the keyboard was last
     * shown, so onWindowFocusChanged can open it again after focus returns.
     */
    public static TextView input_view = null;
    public static boolean input_view_focused = false;
    /**
     * Overlay at the bottom of the screen holding progress_text_view and progress_bar_view. It is
     * only shown or hidden through set_progress.
     */
    public static LinearLayout progress_view = null;
    public static ProgressBar progress_bar_view = null;
    public static TextView progress_text_view = null;
    public static AdView banner_view = null;
    /**
     * Created in onCreate but never added to the layout. It is used only for pauseTimers and
     * resumeTimers, which act on the WebView timers of the whole process, including those inside
     * the ad banner.
     */
    public static WebView web_view = null;
    /**
     * Bit set of android.text.InputType flags built by set_input_type. It is applied to input_view
     * each time the keyboard is shown.
     */
    public static int input_type = InputType.TYPE_NULL;
    /**
     * Handler and runnable of the banner timer cycle. Both are null while no cycle is scheduled,
     * and hide_banner and show_banner clear them together.
     */
    public static Handler web_view_control_handler = null;
    public static Runnable web_view_control_runnable = null;
    /**
     * Command codes travel in Message.arg1. Only CHANGE_TITLE and TEXTEDIT_HIDE have their own
     * cases; every other code, including those from COMMAND_USER up, falls through to
     * onUnhandledMessage.
     */
    static final int COMMAND_CHANGE_TITLE = 1;
    static final int COMMAND_UNUSED = 2;
    static final int COMMAND_TEXTEDIT_HIDE = 3;
    protected static final int COMMAND_USER = 0x8000;
    /**
     * Result of show_confirmation_dialog: 0 while no button has been pressed, 1 for Yes, 2 for No.
     */
    public static int show_confirmation_dialog_result;
    /**
     * Four slots for show_date_dialog. Slot 0 is the status (0 pending, 1 date chosen, -1 closed
     * without a choice), and slots 1 to 3 hold year, month counted from 1, and day.
     */
    public static int[] show_date_dialog_result;
    /**
     * Banner outcome. Slot 0 is empty while pending, then "loaded" or a short error word; slot 1
     * holds "WIDTHxHEIGHT" in pixels once the ad has loaded.
     */
    public static String[] show_banner_result;
    /**
     * Flags read by handlePause and handleResume so that nativePause and nativeResume alternate.
     * Neither one runs while mIsSurfaceReady is false.
     */
    public static boolean mIsPaused, mIsSurfaceReady, mHasFocus;
    /**
     * Set just before nativeQuit in onDestroy, so the exit is marked as started from the Java
     * side.
     */
    public static boolean mExitCalledFromJava;
    /**
     * The single output track. audioInit creates it on first use and audioQuit sets it back to
     * null.
     */
    protected static AudioTrack mAudioTrack;
    /**
     * Chosen by API level in onCreate. The joystick static methods below forward to it and need
     * onCreate to have run first.
     */
    protected static MainJoystickHandler mJoystickHandler;

    static {
        // Runs once when the class loads, before any instance exists. The folder is created first
        // because FileOutputStream does not create missing parent directories.
        try {
            (new File( Environment.getExternalStorageDirectory().toString() + "/Lingual Game-Box/" )).mkdir();
            // stdout and stderr each open java.txt without append, so the log is truncated every
            // time the class loads. From here on, every System.err line in this class ends up in
            // that file.
            System.setOut(new PrintStream(new FileOutputStream(new File( Environment.getExternalStorageDirectory().toString() + "/Lingual Game-Box/java.txt" ))));
            System.setErr(new PrintStream(new FileOutputStream(new File( Environment.getExternalStorageDirectory().toString() + "/Lingual Game-Box/java.txt" ))));
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, these two lines and all later logging go to the
            // original stderr.
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Failed to redirect stdout/stderr" );
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + e );
        }
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "-----------------------------------------------------------------------------------" );
        // print without a newline, so the "done" below finishes the same log line.
        System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Loading native shared libraries..." );
        // Any library that fails to load throws UnsatisfiedLinkError out of the static
        // initializer, and the class cannot be used. The MainActivity library, which backs the
        // native methods declared at the end, is loaded last.
        System.loadLibrary("python2.7");
        System.loadLibrary("SDL2");
        System.loadLibrary("SDL2_image");
        System.loadLibrary("mikmod");
        System.loadLibrary("SDL2_mixer");
        System.loadLibrary("SDL2_ttf");
        System.loadLibrary("sqlite3");
        System.loadLibrary("MainActivity");
        System.err.println( "done" );
        // The result holders are allocated once here. Later code only overwrites their slots, so
        // other code holding a reference to an array sees each update.
        MainActivity.show_confirmation_dialog_result = 0;
        MainActivity.show_date_dialog_result = new int[4];
        MainActivity.show_banner_result = new String[2];
    }

    // Handler for the messages
    Handler commandHandler = new SDLCommandHandler();

    // ----------  On Create  ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the previous instance, which is null on the first creation of the activity.
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onCreate():" + MainActivity.activity );
        super.onCreate(savedInstanceState);

        // Must come before set_progress at the end of onCreate, which reaches the views through
        // this static field.
        MainActivity.activity = this;
        MainActivity.is_application_active = true;
        // Created with the activity as context but never attached to any view.
        MainActivity.web_view = new WebView( MainActivity.activity );
        // requestWindowFeature has to come before setContentView, which the platform enforces with
        // an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFormat( PixelFormat.RGBA_8888 );

        // Devices at API 12 or later get the MainJoystickHandler_API12 variant; older ones get the
        // base MainJoystickHandler.
        if (Build.VERSION.SDK_INT >= 12)
            mJoystickHandler = new MainJoystickHandler_API12();
        else
            mJoystickHandler = new MainJoystickHandler();

        // Set up the surface
        MainActivity.main_view = new FrameLayout( this );
        // The root fills the window. Everything below is layered inside it.
        this.setContentView( MainActivity.main_view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

        MainActivity.surface_frame_view = new LinearLayout( MainActivity.this );
        MainActivity.surface_frame_view.setOrientation( LinearLayout.VERTICAL );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER );
        MainActivity.main_view.addView( MainActivity.surface_frame_view, params );

        // Built with the application context, not the activity.
        MainActivity.surface_view = new MainSurface(getApplication());
        MainActivity.surface_frame_view.addView(MainActivity.surface_view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

        MainActivity.splash_image_view = new ImageView( this );
        // The 100-pixel padding on every side keeps the splash away from the edges. The image
        // stays empty until run_state_coroutine stage 1 loads it.
        MainActivity.splash_image_view.setPadding(100, 100, 100, 100);
        MainActivity.splash_image_view.setScaleType( ImageView.ScaleType.FIT_CENTER );
        MainActivity.splash_image_view.setImageDrawable(null);
        params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER );
        MainActivity.main_view.addView( MainActivity.splash_image_view, params );

        // Wraps its content and sits centred above the surface and splash, so it can take focus
        // for the soft keyboard.
        MainActivity.input_view = new DummyEdit( this );
        params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER );
        MainActivity.main_view.addView( MainActivity.input_view, params );
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onCreate() input_view_focused=" + MainActivity.input_view_focused );

        // Progress overlay
        MainActivity.progress_view = new LinearLayout( this );
        MainActivity.progress_view.setOrientation( LinearLayout.VERTICAL );
        // Full width, wrapping its height, pinned to the bottom.
        MainActivity.main_view.addView( MainActivity.progress_view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM ) );

        MainActivity.progress_text_view = new TextView(MainActivity.activity);
        MainActivity.progress_text_view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        MainActivity.progress_text_view.setPadding( 10, 0, 10, 6 );
        MainActivity.progress_view.addView(MainActivity.progress_text_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Horizontal style with a maximum of 100, so the values passed to set_progress act as
        // percentages.
        MainActivity.progress_bar_view = new ProgressBar(MainActivity.activity, null, android.R.attr.progressBarStyleHorizontal );
        MainActivity.progress_bar_view.setPadding( 10, 0, 10, 10 );
        MainActivity.progress_bar_view.setMax( 100 );
        MainActivity.progress_view.addView(MainActivity.progress_bar_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // An empty message hides the overlay. The change is posted to the UI thread, so it takes
        // effect after onCreate returns.
        this.set_progress("", -1);
    }

    // ----------  Configuration Change  ----------

    @Override
    public void onConfigurationChanged( Configuration new_configuration ) {
        // Passes the change to the base class only; the view tree is not rebuilt here.
        super.onConfigurationChanged( new_configuration );
    }

    // ----------  On Pause  ----------

    @Override
    protected void onPause() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onPause()" );
        super.onPause();
        // Cleared before handlePause, so banner timers are not resumed while the activity is
        // paused.
        MainActivity.is_application_active = false;

        handlePause();
    }

    // ----------  On Resume  ----------

    @Override
    protected void onResume() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onResume()" );
        super.onResume();
        MainActivity.is_application_active = true;

        // Often has no effect here, because handleResume also needs window focus, which can arrive
        // later through onWindowFocusChanged.
        handleResume();
    }

    /**
     * Window focus is the last condition handleResume waits for, so gaining focus retries the
     * resume. If the keyboard was open before, reopening it is posted to the command handler so it
     * runs after this callback returns.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onWindowFocusChanged(): hasFocus=" + hasFocus );
        // Losing focus also clears is_application_active, for example when a dialog or the system
        // shade covers the window.
        MainActivity.is_application_active = hasFocus;
        MainActivity.mHasFocus = hasFocus;
        if ( MainActivity.mHasFocus ) {
            handleResume();
            if ( MainActivity.input_view_focused ) {
                MainActivity.activity.commandHandler.post( new Runnable() {
                    public void run() {
                        MainActivity._show_software_keyboard();
                    }
                } );
            }
        }
    }

    // ----------  Low Memory  ----------

    public void onLowMemory() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onLowMemory()" );
        super.onLowMemory();
        // Passes the low-memory signal on to the native side after the base class has handled it.
        MainActivity.nativeLowMemory();
    }

    // ----------  On Destroy  ----------

    @Override
    protected void onDestroy() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onDestroy()" );
        MainActivity.is_application_active = false;

        System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Running MainActivity.nativeQuit()..." );
        // The flag is set before nativeQuit, and nativeQuit runs before super.onDestroy, so the
        // native side shuts down while the activity is still intact.
        MainActivity.mExitCalledFromJava = true;
        MainActivity.nativeQuit();
        System.err.println( "done" );

        super.onDestroy();
    }

    /**
     * Volume, camera and zoom keys return false without going through the normal dispatch, so they
     * never reach the views or the engine. All other keys follow the usual path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT ) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs only on the first pause while the surface is ready, so repeated pause events do not
     * stack. One nativeLoop iteration runs on the caller's thread right after nativePause.
     */
    public static void handlePause() {
        if ( !MainActivity.mIsPaused && MainActivity.mIsSurfaceReady ) {
            MainActivity.mIsPaused = true;
            MainActivity.nativePause();
            MainActivity.nativeLoop();
        }
    }

    /**
     * Resumes only when all three hold: paused earlier, surface ready, window focused. The first
     * two are checked against the flags that handlePause sets.
     */
    public static void handleResume() {
        if ( MainActivity.mIsPaused && MainActivity.mIsSurfaceReady && MainActivity.mHasFocus ) {
            MainActivity.mIsPaused = false;
            MainActivity.nativeResume();
        }
    }

    // ----------  Command Handler  ----------

    protected static class SDLCommandHandler extends Handler {
        /**
         * Runs on the thread whose Looper built the handler, which is the thread that constructed
         * the activity. That is how commands sent from other threads reach the UI thread.
         */
        @Override
        public void handleMessage(Message msg) {
            if (MainActivity.activity == null) {
                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "error handling message, MainActivity.activity is null" );
                return;
            }
            // Dispatches on arg1 as set by sendCommand. msg.obj carries the payload: a String for
            // the title, an Integer from sendMessage.
            switch (msg.arg1) {
                case COMMAND_CHANGE_TITLE:
                    if (MainActivity.activity instanceof Activity ) {
                        MainActivity.activity.setTitle((String)msg.obj);
                    } else {
                        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "error handling message, MainActivity.activity is no Activity" );
                    }
                    break;
                // Hiding is skipped before onCreate has created input_view.
                case COMMAND_TEXTEDIT_HIDE:
                    if ( MainActivity.input_view != null ) {
                        MainActivity._hide_software_keyboard();
                    }
                    break;
                default:
                    // Any code without a case is logged as an error unless onUnhandledMessage
                    // returns true for it.
                    if ((MainActivity.activity instanceof MainActivity) && !MainActivity.activity.onUnhandledMessage(msg.arg1, msg.obj)) {
                        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "error handling message, command is " + msg.arg1 );
                    }
                    break;
            }
        }
    }

    /**
     * Hook for subclasses that want their own command codes. The base version returns false, so
     * every unknown command gets logged.
     */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    /**
     * Takes a pooled Message and queues it. The result is Handler.sendMessage's own, which is
     * false when the handler's looper is quitting.
     */
    boolean sendCommand(int command, Object data) {
        Message msg = this.commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return this.commandHandler.sendMessage(msg);
    }

    // ----------  Graphic Commands  ----------

    public static void flipBuffers() {
        // Logs before and after the native call, so a hang shows up in the log as a line without
        // its "done".
        System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Running nativeFlipBuffers()..." );
        MainActivity.nativeFlipBuffers();
        System.err.println( "done" );
    }

    // ----------  Context Commands  ----------

    public static boolean setActivityTitle( String title ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "setActivityTitle()" );
        // Forwarded to the UI thread through the command handler
        return MainActivity.activity.sendCommand(COMMAND_CHANGE_TITLE, title);
    }

    /**
     * The int parameter is boxed into an Integer as the message payload. The command code decides
     * which case handles it.
     */
    public static boolean sendMessage( int command, int param ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "sendMessage()" );
        return MainActivity.activity.sendCommand(command, param);
    }

    /**
     * Blocks the caller until the UI thread has looked up the service. The caller holds the lock
     * while posting, so the runnable cannot notify before wait releases it. If called on the UI
     * thread, runOnUiThread runs the runnable at once, the lock is re-entered, results[1] is
     * already set, and the wait is skipped instead of deadlocking.
     */
    public Object getSystemServiceFromUiThread( final String name ) {
        final Object lock = new Object();
        final Object[] results = new Object[2];
        synchronized ( lock ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        results[0] = MainActivity.this.getSystemService(name);
                        results[1] = Boolean.TRUE;
                        lock.notify();
                    }
                }
            } );
            if ( results[1] == null ) {
                try {
                    // If interrupted, the method stops waiting and returns whatever results[0]
                    // holds, which may still be null.
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return results[0];
    }

    // ----------  Text Commands  ----------

    private static void _show_software_keyboard() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "_show_software_keyboard()" );
        // Focus is taken first so that showSoftInput targets input_view rather than another view.
        MainActivity.input_view.requestFocus();
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "setting input type: " + MainActivity.input_type );
        // Applied on every show, so the latest set_input_type value takes effect the next time the
        // keyboard opens.
        MainActivity.input_view.setInputType( MainActivity.input_type );
        InputMethodManager imm = (InputMethodManager) MainActivity.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.showSoftInput( MainActivity.input_view, 0 );
        // Remembered so that onWindowFocusChanged can reopen the keyboard after the window loses
        // and regains focus.
        MainActivity.input_view_focused = true;
    }

    private static void _hide_software_keyboard() {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "_hide_software_keyboard()" );
        InputMethodManager imm = (InputMethodManager) MainActivity.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        // Hides whatever soft input is attached to input_view's window, then clears the flag so
        // focus changes do not reopen it.
        imm.hideSoftInputFromWindow( MainActivity.input_view.getWindowToken(), 0 );
        MainActivity.input_view_focused = false;
    }

    /**
     * The rectangle is only logged. Showing the keyboard is posted to the command handler's
     * thread, and the result says whether the post was queued.
     */
    public static boolean showTextInput( int x, int y, int w, int h ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "showTextInput(x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", " + ")" );
        return MainActivity.activity.commandHandler.post( new Runnable() {
            public void run() {
                MainActivity._show_software_keyboard();
            }
        } );
    }

    // ----------  Surface Commands  ----------

    public static Surface getNativeSurface() {
        // Forwards to the surface view, so it needs onCreate to have built surface_view.
        return MainActivity.surface_view.getNativeSurface();
    }

    // ----------  Audio Commands  ----------

    // Audio
    public static int audioInit( int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames ) {
        // frameSize is bytes per frame: stereo 16-bit gives 2 times 2, which is 4; mono 8-bit
        // gives 1.
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        // Logs the request before desiredFrames is raised to the platform minimum by the line
        // after it.
        System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // Use at least the minimum buffer size the platform requires
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        // Worked example of that minimum: a minimum buffer of 3528 bytes with frameSize 4 rounds
        // up to 882 frames, so a request for 512 frames becomes 882 and the track gets 3528 bytes.
        // Once a track exists, later calls keep it unchanged and only log it.
        if ( MainActivity.mAudioTrack == null ) {
            MainActivity.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);

            // Instantiating AudioTrack can "succeed" without an exception and the track may still be invalid
            if (MainActivity.mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Failed during initialization of Audio Track" );
                // Clearing the field lets a later audioInit try again. The -1 tells the native
                // caller that setup failed.
                MainActivity.mAudioTrack = null;
                return -1;
            }

            // Playback starts right away, so samples streamed by the write methods play as soon as
            // they arrive.
            MainActivity.mAudioTrack.play();
        }

        // Logs the format the track really has, which can differ from what was requested.
        System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "SDL audio: got " + ((MainActivity.mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((MainActivity.mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (MainActivity.mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        return 0;
    }

    /**
     * Blocks until the whole buffer is written. Offsets and counts are in shorts. A return of 0
     * means no room yet, so it waits 1 ms and retries; a negative return logs and drops the rest
     * of the buffer.
     */
    public static void audioWriteShortBuffer( short[] buffer ) {
        int total = 0;

        while (total < buffer.length) {
            int result = MainActivity.mAudioTrack.write(buffer, total, buffer.length - total);

            if (result > 0) {
                total += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                }
                catch( InterruptedException e )  {
                }
            } else {
                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "SDL audio: error return from write(short)" );
                return;
            }
        }
    }

    /**
     * Same loop as the short version, with offsets and counts in bytes, for 8-bit audio.
     */
    public static void audioWriteByteBuffer( byte[] buffer ) {
        int total = 0;

        while (total < buffer.length) {
            int result = MainActivity.mAudioTrack.write(buffer, total, buffer.length - total);

            if (result > 0) {
                total += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                }
                catch( InterruptedException e ) {
                }
            } else {
                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "SDL audio: error return from write(byte)" );
                return;
            }
        }
    }

    /**
     * Stops playback and drops the track, so the next audioInit builds a new one with fresh
     * parameters. Calling it with no track does nothing.
     */
    public static void audioQuit() {
        if ( MainActivity.mAudioTrack != null ) {
            MainActivity.mAudioTrack.stop();
            MainActivity.mAudioTrack = null;
        }
    }

    // ----------  Input Commands  ----------

    public static int[] inputGetInputDeviceIds( int sources ) {
        // Keeps the ids of devices whose source bits overlap the sources mask. For ids 2, 5 and 7
        // where only device 5 matches, the result is an array holding just 5. Devices for which
        // getDevice returns null are skipped.
        int[] ids = InputDevice.getDeviceIds();
        int[] filtered = new int[ids.length];
        int used = 0;
        for ( int i = 0; i < ids.length; ++i ) {
            InputDevice device = InputDevice.getDevice( ids[i] );
            if ( ( device != null ) && ( ( device.getSources() & sources ) != 0 ) ) {
                filtered[used++] = device.getId();
            }
        }
        return Arrays.copyOf(filtered, used);
    }

    /**
     * Passes the event to the handler chosen by API level in onCreate and returns its answer.
     */
    public static boolean handleJoystickMotionEvent( MotionEvent event ) {
        return mJoystickHandler.handleMotionEvent( event );
    }

    public static void pollInputDevices() {
        // Asks the API-level joystick handler to scan the connected input devices.
        MainActivity.mJoystickHandler.pollInputDevices();
    }

    // ----------  Java Commands  ----------

    public void run_state_coroutine() {

        // Stage 1 shows the splash, starts the extraction worker and moves straight to stage 2. No
        // branch handles stage 2, so polling continues until the worker sets stage 3.
        if ( MainActivity.state_coroutine_stage == 1 ) {

            MainActivity.splash_image_view.setImageResource( R.drawable.splash );
            (new Thread(new Runnable() {public void run() {
                // Assets are extracted again only on first run, or when the package file is newer
                // than the marker file in the cache, for example after an update.
                long src_modified = (new File( MainActivity.activity.getPackageCodePath() )).lastModified();
                File dst_modified_file = new File( MainActivity.activity.getCacheDir().getAbsolutePath() + "/modified" );
                if ( !dst_modified_file.exists() || ( src_modified > dst_modified_file.lastModified() ) ) {
                    try {
                        // Both caches are emptied before extraction so no files from an older
                        // package remain. A cleaning failure is logged and extraction still goes
                        // ahead. When no external cache exists, the fallback folder sits inside
                        // the internal cache; the first clean deletes it, and _external_cache_dir
                        // creates it again before the second clean.
                        MainActivity.this._clean_directory( new File( MainActivity.activity.getCacheDir().getAbsolutePath() ) );
                        MainActivity.this._clean_directory( new File( MainActivity.activity._external_cache_dir().getAbsolutePath() ) );
                    } catch (IOException e) {
                        System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "_clean_directory() failed with exception:" + e);
                    }
                    try {
                        MainActivity.this.set_progress("Extracting internal assets...", -1);
                        // The "internal" asset tree goes to the internal cache and "external" to
                        // the external cache or its fallback.
                        MainActivity.activity.extract_asset("internal", MainActivity.activity.getCacheDir().getAbsolutePath());
                        MainActivity.this.set_progress("Extracting external assets...", -1);
                        MainActivity.activity.extract_asset("external",  MainActivity.activity._external_cache_dir().getAbsolutePath());
                        try {
                            // The marker is touched only after both extract_asset calls return.
                            // extract_asset catches per-file copy errors itself, so a failed copy
                            // does not stop the marker from being written.
                            MainActivity.this._touch( dst_modified_file );
                        } catch (IOException e) {
                            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "_touch() failed with exception:" + e);
                        }
                    } catch (Exception e) {
                        System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "extract_zip() failed with exception:" + e);
                    }
                }
                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Go to stage 3");
                // Written from the worker thread and picked up by the next 100 ms poll on the
                // polling thread.
                MainActivity.state_coroutine_stage = 3;
            }})).start();

            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Go to stage 2");
            MainActivity.state_coroutine_stage = 2;

        } else if ( MainActivity.state_coroutine_stage == 3 ) {

            // Stage 3 only updates the overlay. The blocking nativeStart waits until the next
            // tick, so the posted progress update gets a chance to run first.
            this.set_progress("Initializing...", -1);
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Go to stage 4");
            MainActivity.state_coroutine_stage = 4;

        } else if ( MainActivity.state_coroutine_stage == 4 ) {

            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Run nativeStart");
            // Passes four directories: app files, internal cache, the external storage root, and
            // the external cache or its fallback.
            MainActivity.nativeStart(
                    MainActivity.activity.getFilesDir().getAbsolutePath(),
                    MainActivity.activity.getCacheDir().getAbsolutePath(),
                    Environment.getExternalStorageDirectory().toString(),
                    MainActivity.activity._external_cache_dir().getAbsolutePath());
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Exit nativeStart");
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Go to stage 5");
            MainActivity.state_coroutine_stage = 5;

        } else if ( MainActivity.state_coroutine_stage == 5 ) {

            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Run first nativeLoop");
            // One loop iteration runs before the splash and overlay are cleared.
            MainActivity.nativeLoop();
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Exit first nativeLoop");
            MainActivity.splash_image_view.setImageDrawable(null);
            this.set_progress("", -1);

            // Runs nativeLoop 10 ms from now and then about every 1 ms, on this thread's Looper.
            // The runnable reposts itself and is never removed.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.nativeLoop();
                    handler.postDelayed( this, 1 );
                }
            }, 10);

            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Go to stage 6");
            // Reaching stage 6 ends the 100 ms polling below.
            MainActivity.state_coroutine_stage = 6;

        }

        // Every stage below 6 schedules another call in 100 ms, including stage 0, where no branch
        // runs. The method waits there until something sets stage 1. new Handler() needs a Looper
        // on the calling thread.
        if ( MainActivity.state_coroutine_stage < 6 ) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.activity.run_state_coroutine();
                }
            }, 100);
        }
    }

    /**
     * Copies an asset file, or a whole asset folder by recursion, to out_path. A folder is
     * recognised when openFd throws an exception whose text ends with the asset path. Any other
     * outcome, including success, is handled as a file.
     */
    public void extract_asset( String in_path, String out_path ) {
        String open_failure;
        this.set_progress("Extracting assets...", -1);
        open_failure = "";
        try {
            AssetFileDescriptor descriptor = this.getAssets().openFd( in_path );
            descriptor.close();
        } catch( Exception e ) {
            open_failure = e.toString();
        }
        if ( open_failure.endsWith( in_path ) ) {
            System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Asset directory: " + in_path + ". " );
            String[] ls = null;
            try {
                ls = this.getAssets().list( in_path );
                System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + "List has " + ls.length + " items." );
            } catch (IOException e) {
                System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Failed to get asset file list of '" + in_path + "'. " );
                System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + e );
            }
            System.err.println( "" );
            // Creates one directory level, then recurses with "/" joins. For in_path "internal"
            // with an entry "a.png", the next call copies "internal/a.png" to out_path plus
            // "/a.png".
            if ( ls.length > 0 ) {
                (new File(out_path)).mkdir();
                for( String name: ls ) {
                    this.extract_asset( in_path + ( in_path != "" ? "/" : "") + name, out_path + ( out_path != "" ? "/" : "") + name );
                }
            }
        } else {
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Asset file: " + in_path + " " );
            // Copies in 1 KB chunks, and both streams close on exit. An IOException is only
            // printed, so the remaining assets are still copied.
            try ( InputStream in = this.getAssets().open(in_path); OutputStream out = new FileOutputStream(out_path) ) {
                byte[] buffer = new byte[1024]; int count;
                while( ( count = in.read(buffer) ) != -1) out.write(buffer, 0, count);
            } catch (IOException e) {
                System.err.print( e );
            }
        }
    }

    public void extract_zip( String src, String dst ) {
        System.err.print( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "extract_zip(\"" + src + "\", \"" + dst + "\"):" );
        // A trailing slash is added so entry names can be appended directly to dst.
        if ( !dst.endsWith("/") ) dst += "/";
        (new File(dst)).mkdirs();
        try ( InputStream input_stream = src.startsWith("assets://") ? this.getAssets().open( src.substring( "assets://".length() ) ) : new FileInputStream(src);
              ZipInputStream zip_input_stream = new ZipInputStream(new BufferedInputStream(input_stream)) ) {
            if ( src.startsWith("assets://") ) System.err.print( " [from assets]" );
            // Resolved once, after the directory exists, so symbolic links in dst are followed
            // before the comparison in the loop.
            String dst_canonical = (new File(dst)).getCanonicalPath();
            ZipEntry zip_entry;
            byte[] buffer = new byte[1024];
            int count;
            while( ( zip_entry = zip_input_stream.getNextEntry() ) != null ) {
                String file_name = zip_entry.getName();
                // Entries that resolve outside dst are skipped. With dst "/c/out/", an entry
                // "../x" resolves to "/c/x", which lacks the "/c/out/" prefix, so it is not
                // written.
                if ( !_is_inside_directory( dst_canonical, new File(dst + file_name) ) ) {
                    zip_input_stream.closeEntry();
                    System.err.print("!");
                    continue;
                }
                if ( zip_entry.isDirectory() ) {
                    (new File(dst + file_name)).mkdirs();
                    System.err.print("D");
                    continue;
                }
                // _open_output_stream creates missing parent folders, so a file entry that appears
                // before its directory entry still extracts.
                try ( FileOutputStream file_output_stream = _open_output_stream(new File(dst + file_name)) ) {
                    while( ( count = zip_input_stream.read(buffer) ) != -1 ) {
                        file_output_stream.write(buffer, 0, count);
                    }
                }
                // Closing the entry moves the stream on to the next one.
                zip_input_stream.closeEntry();
                System.err.print("f");
            }
        } catch (IOException e) {
            // An IOException stops the rest of the archive; files already written stay in place.
            System.err.print("Exception"); e.printStackTrace();
        }
        System.err.println("");
    }

    /**
     * The separator is added so a sibling sharing a name prefix does not count. Inside "/c/out",
     * the file "/c/out2/f" fails because it lacks the prefix "/c/out/", while "/c/out/f" passes.
     */
    private static boolean _is_inside_directory(String directory_canonical, File file) throws IOException {
        String file_canonical = file.getCanonicalPath();
        return file_canonical.equals(directory_canonical) || file_canonical.startsWith(directory_canonical.endsWith(File.separator) ? directory_canonical : directory_canonical + File.separator);
    }

    /**
     * The external cache dir, or while external storage is unavailable, a folder "external" in the
     * internal cache.
     */
    public File _external_cache_dir() {
        // getExternalCacheDir returns null while external storage is unavailable. mkdirs makes
        // sure the fallback exists on every call.
        File directory = this.getExternalCacheDir();
        if (directory == null) {
            directory = new File(this.getCacheDir(), "external");
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Creates an empty file if needed, then sets its modification time to now. Stage 1 compares
     * this time with the package file's time.
     */
    public void _touch(File file) throws IOException {
        if (!file.exists()) {
            OutputStream out = _open_output_stream(file);
            out.close();
        }
        // A failure to set the time throws, and stage 1 only logs it, so extraction runs again on
        // the next launch.
        if (!file.setLastModified(System.currentTimeMillis())) {
            throw new IOException("Unable to set the last modification time for " + file);
        }
    }

    /**
     * Opens for overwrite, so an existing file is truncated.
     */
    public static FileOutputStream _open_output_stream(File file) throws IOException {
        return _open_output_stream(file, false);
    }

    /**
     * Refuses an existing directory or a read-only file. Otherwise it creates missing parents.
     * mkdirs returns false when the folder already exists, so isDirectory tells that case apart
     * from a real failure.
     */
    public static FileOutputStream _open_output_stream(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                if (!parent.mkdirs() && !parent.isDirectory())
                    throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }

    /**
     * Deletes everything inside the directory but keeps the directory itself. A missing path or a
     * non-directory throws IllegalArgumentException. A per-entry failure does not stop the loop,
     * and only the last IOException is thrown at the end.
     */
    public void _clean_directory(File directory) throws IOException {
        if (!directory.exists()) {
            throw new IllegalArgumentException(directory + " does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
        File[] files = directory.listFiles();
        if (files == null) {  // null if the directory can't be read
            throw new IOException("Failed to list contents of " + directory);
        }
        IOException exception = null;
        for (File file : files) {
            try {
                _force_delete(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }
        if (null != exception) {
            throw exception;
        }
    }

    /**
     * A missing directory is not an error. A symbolic link to a directory is removed without
     * clearing its target, so files outside the tree are left alone.
     */
    public void _delete_directory (File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        if (!_is_symlink(directory)) {
            _clean_directory(directory);
        }
        if (!directory.delete()) {
            throw new IOException("Unable to delete directory " + directory + ".");
        }
    }

    /**
     * Records whether the file existed before trying to delete it, so a failure is reported either
     * as a missing file or as one that could not be deleted. Directories go through
     * _delete_directory.
     */
    public void _force_delete(File file) throws IOException {
        if (file.isDirectory()) {
            _delete_directory(file);
        } else {
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent){
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                throw new IOException("Unable to delete file: " + file);
            }
        }
    }

    /**
     * Resolves the parent first so only the last path element can differ. For "/cache/lnk"
     * pointing to "/data/x", the canonical form is "/data/x" and the absolute form is
     * "/cache/lnk", so the result is true. A path with no parent is compared as given.
     */
    public boolean _is_symlink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        File fileInCanonicalDir = null;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

    /**
     * Posts to the UI thread, so worker threads such as the stage 1 extractor can call it. An
     * empty message hides the overlay; -1 makes the bar indeterminate; any other value sets it out
     * of 100.
     */
    public void set_progress( final String message, final int value ) {
        MainActivity.activity.runOnUiThread(new Runnable() { public void run() {
            if ( message.equals("") ) {
                MainActivity.progress_view.setVisibility( View.INVISIBLE );
            } else {
                MainActivity.progress_view.setVisibility( View.VISIBLE );
                MainActivity.progress_text_view.setText( message );
                if ( value == -1 ) {
                    MainActivity.progress_bar_view.setIndeterminate( true );
                } else {
                    MainActivity.progress_bar_view.setIndeterminate( false );
                    MainActivity.progress_bar_view.setProgress( value );
                }
            }
        }});
    }

    /**
     * Starts from TYPE_NULL and ORs in one flag for each "input-...;" token found anywhere in the
     * string. For example, "input-text;input-password;" gives TYPE_CLASS_TEXT with
     * TYPE_TEXT_VARIATION_PASSWORD. Because each token includes its leading "input-" and trailing
     * semicolon, "input-web-email;" does not also match "input-email;". The result is used at the
     * next keyboard show.
     */
    public static void set_input_type( String input_type ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "set_input_type(" + input_type + ")" );
        MainActivity.input_type = InputType.TYPE_NULL;
        if ( input_type.contains("input-datetime;") )        MainActivity.input_type |= InputType.TYPE_CLASS_DATETIME;
        if ( input_type.contains("input-number;") )          MainActivity.input_type |= InputType.TYPE_CLASS_NUMBER;
        if ( input_type.contains("input-phone;") )           MainActivity.input_type |= InputType.TYPE_CLASS_PHONE;
        if ( input_type.contains("input-text;") )            MainActivity.input_type |= InputType.TYPE_CLASS_TEXT;
        if ( input_type.contains("input-date;") )            MainActivity.input_type |= InputType.TYPE_DATETIME_VARIATION_DATE;
        if ( input_type.contains("input-datetime-normal;") ) MainActivity.input_type |= InputType.TYPE_DATETIME_VARIATION_NORMAL;
        if ( input_type.contains("input-time;") )            MainActivity.input_type |= InputType.TYPE_DATETIME_VARIATION_TIME;
        if ( input_type.contains("input-TYPE_MASK_CLASS;") ) MainActivity.input_type |= InputType.TYPE_MASK_CLASS;
        if ( input_type.contains("input-TYPE_MASK_FLAGS;") ) MainActivity.input_type |= InputType.TYPE_MASK_FLAGS;
        if ( input_type.contains("input-TYPE_MASK_VARIATION;") ) MainActivity.input_type |= InputType.TYPE_MASK_VARIATION;
        if ( input_type.contains("input-decimal;") )         MainActivity.input_type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if ( input_type.contains("input-signed;") )          MainActivity.input_type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if ( input_type.contains("input-numeric;") )         MainActivity.input_type |= InputType.TYPE_NUMBER_VARIATION_NORMAL;
        if ( input_type.contains("input-numeric-password;") ) MainActivity.input_type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        if ( input_type.contains("input-text-with-autocompletion;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        if ( input_type.contains("input-text-with-autocorrection;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        if ( input_type.contains("input-capitalized-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        if ( input_type.contains("input-capitalized-first-letter-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if ( input_type.contains("input-capitalized-every-word-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        if ( input_type.contains("input-fullscreen-multiline-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
        if ( input_type.contains("input-multiline-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if ( input_type.contains("input-no-suggestions-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if ( input_type.contains("input-email;") )           MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        if ( input_type.contains("input-email-subject;") )   MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT;
        if ( input_type.contains("input-filter-text;") )  MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_FILTER;
        if ( input_type.contains("input-email-message;") )   MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
        if ( input_type.contains("input-plain-text;") )    MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_NORMAL;
        if ( input_type.contains("input-password;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if ( input_type.contains("input-person-name;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        if ( input_type.contains("input-phonetic-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_PHONETIC;
        if ( input_type.contains("input-address;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        if ( input_type.contains("input-short-message;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        if ( input_type.contains("input-uri;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_URI;
        if ( input_type.contains("input-visible-password;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        if ( input_type.contains("input-web-edit-text;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
        if ( input_type.contains("input-web-email;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
        if ( input_type.contains("input-web-password;") ) MainActivity.input_type |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

    /**
     * Opens a mail chooser through ACTION_SEND_MULTIPLE with the given recipient, subject, body
     * and readable attachments. Missing or unreadable attachments are left out, with a toast on
     * the UI thread.
     */
    public static String send_email( String address, String subject, String message, String[] attachments_paths ) {
        String result = "";
        try {
                final Context context = MainActivity.activity.getApplicationContext();

                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{address});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT   , message);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for ( String a: attachments_paths ) {
                    File fileIn = new File(a);
                    if ( fileIn.exists() && fileIn.canRead() ) {
                        uris.add(Uri.fromFile(fileIn));
                    } else {
                        MainActivity.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "send_email(): attachment error.");
                                } catch (Exception e) {
                                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "send_email(): toast exception '" + e.getMessage() + "'.");
                                }
                            }
                        });
                    }
                }
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                try {
                    Intent it = Intent.createChooser(i, "Sending email...");
                    // NEW_TASK is needed because the chooser is started from the application
                    // context rather than an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                } catch (ActivityNotFoundException ex) {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "send_email(): there are no email-clients installed.");
                }
                // Set once the chooser launch has been attempted, including when no mail client
                // was found, since that exception is only logged. Any other exception returns its
                // message instead, which can be null.
                result = "Email is sent";
        } catch ( Exception e ) {
            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "send_email(): Exception '" + e.getMessage() + "'.");
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Returns as soon as the dialog is shown. The buttons set the result to 1 or 2 later.
     * Dismissing the dialog with Back or a tap outside leaves the result at 0, because no cancel
     * listener is set. Building and showing it needs a Looper thread, normally the UI thread.
     */
    public static void show_confirmation_dialog( String title, String message ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "show_confirm()" );
        MainActivity.show_confirmation_dialog_result = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.activity );
        builder.setIcon( android.R.drawable.ic_dialog_alert ).setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "show_confirm() yes" );
                                dialog.cancel();
                                MainActivity.show_confirmation_dialog_result = 1;
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "show_confirm() no" );
                                dialog.cancel();
                                MainActivity.show_confirmation_dialog_result = 2;
                            }
                        }).show();
    }

    /**
     * Stores the requested date as defaults for the picker and marks the result pending. A zero
     * year, month or day means today's value is used for that field.
     */
    public static void show_date_dialog( int year, int month, int day ) {
        System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "show_date_dialog()" );
        MainActivity.show_date_dialog_result[0] = 0;
        MainActivity.show_date_dialog_result[1] = year;
        MainActivity.show_date_dialog_result[2] = month;
        MainActivity.show_date_dialog_result[3] = day;
        DialogFragment newFragment = new MainDatePicker();
        newFragment.show( MainActivity.activity.getFragmentManager(), "datePicker" );
    }

    public static int get_dpi() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the whole display, including system bars; only the density is
        // returned.
        MainActivity.activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Removes and destroys any banner, cancels the pending timer step, and clears both timer
     * fields so the cycle cannot post again.
     */
    public static void hide_banner() {
        if ( MainActivity.banner_view != null && MainActivity.surface_frame_view != null ) {
            MainActivity.surface_frame_view.removeView(MainActivity.banner_view);
            MainActivity.banner_view.destroy();
            MainActivity.banner_view = null;
        }
        if ( MainActivity.web_view_control_handler != null && MainActivity.web_view_control_runnable != null ) {
            MainActivity.web_view_control_handler.removeCallbacks(MainActivity.web_view_control_runnable);
        }
        MainActivity.web_view_control_handler = null;
        MainActivity.web_view_control_runnable = null;
    }

    /**
     * Replaces any current banner. The old one is torn down first, the result slots are reset, the
     * size name is mapped to an AdSize, and the load starts. Only the position "top" is accepted;
     * it puts the banner at index 0 of the vertical surface frame, above the surface.
     */
    public static void show_banner( String type, String position, String uid, final boolean active, final int active_timeout, final int passive_timeout ) throws Exception {
        if ( MainActivity.banner_view != null && MainActivity.surface_frame_view != null ) {
            MainActivity.surface_frame_view.removeView(MainActivity.banner_view);
            MainActivity.banner_view.destroy();
            MainActivity.banner_view = null;
        }
        if ( MainActivity.web_view_control_handler != null && MainActivity.web_view_control_runnable != null ) {
            MainActivity.web_view_control_handler.removeCallbacks(MainActivity.web_view_control_runnable);
        }
        MainActivity.web_view_control_handler = null;
        MainActivity.web_view_control_runnable = null;

        MainActivity.show_banner_result[0] = "";
        MainActivity.show_banner_result[1] = "";

        MainActivity.banner_view = new AdView( MainActivity.activity );
        MainActivity.banner_view.setAdUnitId(uid);
        if ( type.equals("320x50") ) {
            MainActivity.banner_view.setAdSize(AdSize.BANNER);
        } else if ( type.equals("468x60") ) {
            MainActivity.banner_view.setAdSize(AdSize.FULL_BANNER);
        } else if ( type.equals("320x100") ) {
            MainActivity.banner_view.setAdSize(AdSize.LARGE_BANNER);
        } else if ( type.equals("728x90") ) {
            MainActivity.banner_view.setAdSize(AdSize.LEADERBOARD);
        } else if ( type.equals("300x250") ) {
            MainActivity.banner_view.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else if ( type.equals("auto-height") ) {
            MainActivity.banner_view.setAdSize(AdSize.SMART_BANNER);
        } else if ( type.equals("160x600") ) {
            MainActivity.banner_view.setAdSize(AdSize.WIDE_SKYSCRAPER);
        } else {
            // An unknown size throws before any ad request is made.
            throw new Exception( "Wrong banner size" );
        }

        // Marks the emulator as a test device for this request.
        AdRequest ad_request = new AdRequest.Builder().addTestDevice( AdRequest.DEVICE_ID_EMULATOR ).build();

        MainActivity.banner_view.setAdListener( new AdListener() {
            @Override
            public void onAdLoaded() {
                System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdLoaded(): " + MainActivity.banner_view.getWidth() + "x" + MainActivity.banner_view.getHeight() );
                super.onAdLoaded();
                MainActivity.show_banner_result[0] = "loaded";
                MainActivity.show_banner_result[1] = MainActivity.banner_view.getWidth() + "x" + MainActivity.banner_view.getHeight();
            }
            @Override
            public void onAdFailedToLoad( int errorcode ) {
                if ( errorcode == AdRequest.ERROR_CODE_INTERNAL_ERROR ) {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdFailedToLoad(INTERNAL_ERROR)");
                    MainActivity.show_banner_result[0] = "internal error";
                } else if ( errorcode == AdRequest.ERROR_CODE_INVALID_REQUEST ) {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdFailedToLoad(INVALID_REQUEST)");
                    MainActivity.show_banner_result[0] = "invalid request";
                } else if ( errorcode == AdRequest.ERROR_CODE_NETWORK_ERROR ) {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdFailedToLoad(NETWORK_ERROR)");
                    MainActivity.show_banner_result[0] = "network error";
                } else if ( errorcode == AdRequest.ERROR_CODE_NO_FILL ) {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdFailedToLoad(NO_FILL)");
                    MainActivity.show_banner_result[0] = "no fill";
                } else {
                    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onAdFailedToLoad(UNKNOWN)");
                    MainActivity.show_banner_result[0] = "unknown";
                }
                super.onAdFailedToLoad(errorcode);
            }
        });

        MainActivity.banner_view.loadAd( ad_request );

        if ( position.equals("top") ) {
            MainActivity.surface_frame_view.addView(MainActivity.banner_view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            throw new Exception("Wrong banner position.");
        }

        // Sets the WebView timers for the time before the cycle's first step runs. They are
        // resumed only while the app is active.
        if ( active ) {
            if ( MainActivity.is_application_active )
                MainActivity.web_view.resumeTimers();
        } else {
            MainActivity.web_view.pauseTimers();
        }

        // Alternate between active and passive web view timers
        MainActivity.web_view_control_handler = new Handler();
        // Flips _state on each run. On true it resumes the timers and runs again after
        // active_timeout ms; on false it pauses them and runs again after passive_timeout ms. With
        // 30000 and 60000, timers run from 0 to 30 s, pause until 90 s, and so on. If either
        // timeout is 0 or less, the first run does nothing and does not repost, so the cycle ends.
        MainActivity.web_view_control_runnable = new Runnable() {
            private boolean _state = false;

            @Override
            public void run() {
                this._state = !this._state;
                if ( this._state ) {
                    if ( active_timeout > 0 && passive_timeout > 0 ) {
                        if (MainActivity.is_application_active)
                            MainActivity.web_view.resumeTimers();
                        // Stops reposting once hide_banner or a new show_banner has cleared the
                        // handler field.
                        if (MainActivity.web_view_control_handler != null)
                            MainActivity.web_view_control_handler.postDelayed(this, active_timeout);
                    }
                } else {
                    if ( active_timeout > 0 && passive_timeout > 0 ) {
                        MainActivity.web_view.pauseTimers();
                        if (MainActivity.web_view_control_handler != null)
                            MainActivity.web_view_control_handler.postDelayed(this, passive_timeout);
                    }
                }
            }
        };

        // A delay of 0 makes the first step run on the next pass of this thread's looper.
        MainActivity.web_view_control_handler.postDelayed( MainActivity.web_view_control_runnable, 0 );
    }

    public static void show_application_in_market( String package_name ) throws Exception {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        // Opens the store's details page for the package through a market URI. With nothing to
        // handle it, startActivity throws ActivityNotFoundException to the caller.
        intent.setData( Uri.parse( "market://details?id=" + package_name ) );
        MainActivity.activity.startActivity( intent );
    }

    public static void start_profiler( String key ) {
        // The trace file is named after key; stop_profiler ends the trace.
        Debug.startMethodTracing(key);
    }

    public static void stop_profiler() {
        Debug.stopMethodTracing();
    }

    // ----------  Dialogs  ----------

    public static class MainDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Separate prefix so picker log lines can be told apart from the activity's in the shared
         * log.
         */
        private static final String PREFIX = "Java: MainDatePicker: ";

        /**
         * Starts from today's date and overrides each field with a nonzero value from
         * show_date_dialog. The stored month counts from 1 while the picker counts from 0, so a
         * stored 2 opens on February, index 1.
         */
        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "Showing datepicker" );
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            int d = c.get(Calendar.DAY_OF_MONTH);
            if ( MainActivity.show_date_dialog_result[1] != 0 )
                y = MainActivity.show_date_dialog_result[1];
            if ( MainActivity.show_date_dialog_result[2] != 0 )
                m = MainActivity.show_date_dialog_result[2] - 1;
            if ( MainActivity.show_date_dialog_result[3] != 0 )
                d = MainActivity.show_date_dialog_result[3];
            return new DatePickerDialog( getActivity(), this, y, m, d);
        }

        /**
         * Converts the month back to counting from 1, so picking March stores 3, and sets the
         * status to 1.
         */
        @Override
        public void onDateSet( DatePicker view, int year, int month, int day ) {
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onDateSet(" + year + "-" + month + "-" + day + ")" );
            MainActivity.show_date_dialog_result[0] = 1;
            MainActivity.show_date_dialog_result[1] = year;
            MainActivity.show_date_dialog_result[2] = month + 1;
            MainActivity.show_date_dialog_result[3] = day;
        }

        /**
         * Runs when the fragment goes away. onDateSet happens before this, so a chosen date keeps
         * status 1. Otherwise status 0 becomes -1, so a closed dialog is not left pending.
         */
        @Override
        public void onDestroy() {
            System.err.println( new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + PREFIX + "onCancel()" );
            if ( MainActivity.show_date_dialog_result[0] == 0 ) MainActivity.show_date_dialog_result[0] = -1;
            super.onDestroy();
        }
    }

    // ----------  Native Methods  ----------

    public static native void nativeStart( String files_path, String cache_path, String external_path, String external_cache_path );

    /**
     * The native methods below are bound to symbols in the libraries loaded by the static
     * initializer.
     */
    public static native void nativeStop();

    /**
     * Runs one iteration of the native loop. It is called from handlePause, from stage 5 and from
     * the repeating runnable started in stage 5.
     */
    public static native void nativeLoop();

    public static native void nativeLowMemory();

    public static native void nativePause();

    /**
     * Called from onDestroy after mExitCalledFromJava has been set.
     */
    public static native void nativeQuit();

    public static native void nativeResume();

    /**
     * Key and touch events for the native side; these are not called from the methods shown here.
     */
    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    public static native void onNativeTouch(int touchDevId, int pointerFingerId,
            int action, float x,
            float y, float p);

    public static native void onNativeAccel(float x, float y, float z);

    /**
     * Joystick registration. The int results come straight from native code.
     */
    public static native int nativeAddJoystick( int device_id, String name, int is_accelerometer, int nbuttons, int naxes, int nhats, int nballs  );

    public static native int nativeRemoveJoystick( int device_id );

    public static native int onNativePadDown( int device_id, int keycode );

    public static native int onNativePadUp( int device_id, int keycode );

    public static native void onNativeJoy( int device_id, int axis, float value );

    public static native void onNativeHat( int device_id, int hat_id, int x, int y );

    /**
     * Surface notifications for the native side.
     */
    public static native void onNativeResize( int x, int y, int format );

    public static native void nativeFlipBuffers();

    public static native void onNativeSurfaceChanged();

    public static native void onNativeSurfaceDestroyed();
}
