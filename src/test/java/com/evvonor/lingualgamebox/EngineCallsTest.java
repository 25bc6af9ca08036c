/*
 * Robolectric tests of the MainActivity calls that the engine makes: title, messages, buffer flip,
 * low memory and destroy, audio, fetching a service on the UI thread, the progress overlay, zip
 * extraction, email, confirmation and date dialogs, dpi, banners, the store page and the profiler.
 * A new activity is launched before each test. Results are read from Robolectric shadows and from
 * the strings recorded in ShadowMainActivity.calls.
 */
package com.evvonor.lingualgamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The controller is kept so that a test can drive the lifecycle.
        controller = StartGame.launch();
        activity = controller.get();
    }

    /**
     * Runs everything queued on the main looper; calls that post work to the UI thread show their
     * effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleMessagesAndFlipReachTheirTargets() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error goes into a buffer with autoflush, so the message handler's log line can
        // be checked.
        System.setErr(new PrintStream(log, true));
        assertTrue(MainActivity.setActivityTitle("Level 2"));
        // COMMAND_USER + 1 has no handler, and the log line asserted below is what results.
        MainActivity.sendMessage(MainActivity.COMMAND_USER + 1, 5);
        MainActivity.flipBuffers();
        idle();
        assertEquals("Level 2", activity.getTitle().toString());
        assertTrue(log.toString().contains("error handling message, command is " + (MainActivity.COMMAND_USER + 1)));
        // The title and the unhandled message make no engine call, so the flip is the only entry.
        assertEquals(Arrays.asList("nativeFlipBuffers()"), ShadowMainActivity.calls);
    }

    @Test
    public void lowMemoryAndDestroyReachTheEngine() {
        activity.onLowMemory();
        // Destroy ends in nativeQuit(true); pause and stop add nothing to the list.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("nativeLowMemory()", "nativeQuit(true)"), ShadowMainActivity.calls);
    }

    @Test
    public void audioPlaysTheAskedFormatAndWritesWholeBuffers() {
        final int[] bytes = {0};
        // The listener adds up the bytes of every track write; it checks the 8-bit path below.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        assertEquals(0, MainActivity.audioInit(22050, true, true, 1024));
        AudioTrack track = MainActivity.mAudioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(22050, track.getSampleRate());
        // All 5000 shorts must be written; ShadowAudioDevice counts them.
        MainActivity.audioWriteShortBuffer(new short[5000]);
        assertEquals(5000, ShadowAudioDevice.shorts_written);
        MainActivity.audioQuit();
        // audioQuit stops the track and clears the static reference.
        assertNull(MainActivity.mAudioTrack);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

        assertEquals(0, MainActivity.audioInit(8000, false, false, 256));
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, MainActivity.mAudioTrack.getAudioFormat());
        MainActivity.audioWriteByteBuffer(new byte[3000]);
        // All 3000 bytes reached the track.
        assertEquals(3000, bytes[0]);
    }

    @Test
    public void systemServiceIsFetchedOnTheUiThread() throws Exception {
        final Object[] service = new Object[1];
        // Called from a separate thread. The loop runs the main looper between 10 ms joins, so a
        // hop to the UI thread can finish while the test waits.
        Thread engine = new Thread(() -> service[0] = activity.getSystemServiceFromUiThread(Context.AUDIO_SERVICE));
        engine.start();
        while (engine.isAlive()) {
            idle();
            engine.join(10);
        }
        // The same instance as a direct fetch on the test thread.
        assertSame(activity.getSystemService(Context.AUDIO_SERVICE), service[0]);
    }

    @Test
    public void progressOverlayShowsTheMessageAndValue() {
        // A value of 40 shows a determinate bar, -1 an indeterminate one, and an empty message
        // hides the overlay.
        activity.set_progress("Loading", 40);
        assertEquals(View.VISIBLE, MainActivity.progress_view.getVisibility());
        assertEquals("Loading", MainActivity.progress_text_view.getText().toString());
        assertFalse(MainActivity.progress_bar_view.isIndeterminate());
        assertEquals(40, MainActivity.progress_bar_view.getProgress());
        activity.set_progress("Waiting", -1);
        assertTrue(MainActivity.progress_bar_view.isIndeterminate());
        activity.set_progress("", 0);
        assertEquals(View.INVISIBLE, MainActivity.progress_view.getVisibility());
    }

    @Test
    public void zipEntriesAreExtractedAndThoseLeavingDstSkipped() throws Exception {
        File zip = new File(activity.getCacheDir(), "data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry, a nested file, a top-level file, an entry whose ../ would leave
            // dst, and a file whose directory has no entry of its own.
            for (String name : new String[] {"levels/", "levels/one.txt", "top.txt", "../escaped.txt", "music/two.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        File dst = new File(activity.getFilesDir(), "game");
        activity.extract_zip(zip.getPath(), dst.getPath());
        assertEquals("levels/one.txt", new String(Files.readAllBytes(new File(dst, "levels/one.txt").toPath()), "UTF-8"));
        assertTrue(new File(dst, "top.txt").exists());
        // ../escaped.txt would resolve to getFilesDir()/escaped.txt, so that file must not exist.
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
        // music/two.txt is created even though no music/ entry precedes it.
        assertTrue(new File(dst, "music/two.txt").exists());

        // A zip cut short in an entry's data, as by a broken download.
        byte[] whole = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset; the archive is
        // cut a few bytes past the first occurrence of the entry's name, in the middle of an
        // entry.
        Files.write(zip.toPath(), Arrays.copyOf(whole, new String(whole, "ISO-8859-1").indexOf("levels/one.txt") + 17));
        activity.extract_zip(zip.getPath(), dst.getPath());
        // The failed extraction must leave neither the zip nor any file under the files directory
        // open.
        for (String open : StartGame.openFiles()) assertFalse(open, open.startsWith(activity.getFilesDir().getPath()) || open.equals(zip.getPath()));
    }

    @Test
    public void emailSendsTheReadableAttachmentsAndWarnsOfMissingOnes() throws Exception {
        File log = new File(activity.getCacheDir(), "log.txt");
        // A one-byte readable file; the second path does not exist.
        Files.write(log.toPath(), new byte[] {1});
        String result = MainActivity.send_email("a@b.c", "Log", "See attached", new String[] {log.getPath(), "/nowhere/missing.txt"});
        idle();
        // Sending still reports success, while the missing file brings up the toast.
        assertEquals("Email is sent", result);
        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());
        // The send intent arrives wrapped in a chooser.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the readable file is attached.
        assertEquals(Arrays.asList(Uri.fromFile(log)), streams);
        // A null attachment array gives a result other than the success string.
        assertNotEquals("Email is sent", MainActivity.send_email("a@b.c", "Log", "", null));
    }

    @Test
    public void confirmationDialogAnswersYesAndNo() {
        MainActivity.show_confirmation_dialog("Quit", "Really?");
        // 0 while the dialog is open, 1 after yes, 2 after no.
        assertEquals(0, MainActivity.show_confirmation_dialog_result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, MainActivity.show_confirmation_dialog_result);
        MainActivity.show_confirmation_dialog("Quit", "Really?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, MainActivity.show_confirmation_dialog_result);
    }

    @Test
    public void dateDialogOpensOnTheDateAndReturnsTheSetOne() {
        Calendar today = Calendar.getInstance();
        // Zeros open the picker on today's date.
        MainActivity.show_date_dialog(0, 0, 0);
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(today.get(Calendar.YEAR), dialog.getDatePicker().getYear());
        assertEquals(today.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
        dialog.cancel();
        idle();
        // Cancelling puts -1 in the first slot.
        assertEquals(-1, MainActivity.show_date_dialog_result[0]);

        // The month is passed 1-based; the picker holds it 0-based, so 12 shows as 11, and the
        // result gives 12 back after the leading 1.
        MainActivity.show_date_dialog(2024, 12, 31);
        idle();
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(11, dialog.getDatePicker().getMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[] {1, 2024, 12, 31}, MainActivity.show_date_dialog_result);
    }

    @Test
    public void dpiIsTheDisplays() {
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, MainActivity.get_dpi());
    }

    @Test
    public void bannerStandsAboveTheSurfaceAndItsTimersCycleUntilHidden() throws Exception {
        MainActivity.show_banner("320x50", "top", "unit-1", true, 5000, 25000);
        // The banner is inserted at index 0 of the surface frame, above the surface.
        assertSame(MainActivity.banner_view, MainActivity.surface_frame_view.getChildAt(0));
        // 100 ms of looper time lets the load finish; the result holds the state and the size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new String[] {"loaded", "320x50"}, MainActivity.show_banner_result);
        // The runnable is kept to check that it is still scheduled after 5000 ms and gone after
        // hiding.
        Runnable cycle = MainActivity.web_view_control_runnable;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(MainActivity.web_view_control_handler.hasCallbacks(cycle));
        // Read before hide_banner, so that the check after hiding uses the same handler.
        android.os.Handler handler = MainActivity.web_view_control_handler;
        MainActivity.hide_banner();
        assertFalse(handler.hasCallbacks(cycle));
        assertNull(MainActivity.banner_view);
        // Only the surface is left in the frame.
        assertEquals(1, MainActivity.surface_frame_view.getChildCount());
    }

    @Test
    public void bannerRejectsWrongSizesAndPositionsAndLabelsFailures() throws Exception {
        // A size of 1x1 and a position of bottom must each throw.
        for (String[] wrong : new String[][] {{"1x1", "top"}, {"320x50", "bottom"}}) {
            try {
                MainActivity.show_banner(wrong[0], wrong[1], "unit-1", true, 0, 0);
                fail("accepted " + Arrays.toString(wrong));
            } catch (Exception expected) {
            }
        }
        // An auto-height banner with an empty unit id ends in "invalid request".
        MainActivity.show_banner("auto-height", "top", "", false, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("invalid request", MainActivity.show_banner_result[0]);
        // With no active network, the load ends in "network error".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity.show_banner("300x250", "top", "unit-1", false, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("network error", MainActivity.show_banner_result[0]);
    }

    @Test
    public void storePageAndProfilerStart() throws Exception {
        MainActivity.show_application_in_market("com.example.game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A market URI carrying the package id.
        assertEquals(Uri.parse("market://details?id=com.example.game"), intent.getData());
        MainActivity.start_profiler("game");
        MainActivity.stop_profiler();
        try {
            // A second stop throws, since tracing is no longer running.
            MainActivity.stop_profiler();
            fail("tracing was still running");
        } catch (RuntimeException expected) {
        }
    }
}
