/*
 * Robolectric tests of the text input view. They cover opening the soft keyboard with the type
 * chosen by set_input_type, turning committed text into key presses for the engine, reopening the
 * keyboard on regained window focus, closing it by command, and parsing input-type tokens. Engine
 * calls are read back from ShadowMainActivity.calls.
 */
package com.evvonor.lingualgamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DummyEditTest {

    /**
     * The Robolectric shadow of the input method manager, which reports whether the soft keyboard
     * is shown.
     */
    private static ShadowInputMethodManager keyboard(MainActivity activity) {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Test
    public void keyboardOpensWithTheInputTypeAndItsTextReachesTheEngine() {
        MainActivity activity = StartGame.launch().get();
        MainActivity.set_input_type("input-text;input-password;");
        MainActivity.showTextInput(0, 0, 100, 20);
        // Runs the work queued on the main looper before the keyboard's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertTrue(keyboard(activity).isSoftInputVisible());
        assertTrue(MainActivity.input_view.hasFocus());
        EditorInfo info = new EditorInfo();
        // Each committed character becomes a down and an up event from the virtual keyboard map;
        // 36 and 37 are KEYCODE_H and KEYCODE_I.
        MainActivity.input_view.onCreateInputConnection(info).commitText("hi", 1);
        // info is filled in by onCreateInputConnection.
        assertEquals(type, info.inputType);
        // A key sent straight to the input view goes through the surface's key handling and gives
        // onNativeKeyDown(29), KEYCODE_A.
        MainActivity.input_view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList("onNativeKeyDown(36)", "onNativeKeyUp(36)", "onNativeKeyDown(37)", "onNativeKeyUp(37)", "onNativeKeyDown(29)"),
                ShadowMainActivity.calls);
    }

    @Test
    public void hideCommandClosesTheKeyboardAndFocusReopensOnlyAnOpenOne() {
        MainActivity activity = StartGame.launch().get();
        MainActivity.showTextInput(0, 0, 100, 20);
        shadowOf(Looper.getMainLooper()).idle();
        // The system closes it while the window is away; regained focus reopens it.
        activity.onWindowFocusChanged(false);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(null, 0);
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard(activity).isSoftInputVisible());
        // After the hide command the keyboard closes, and the next window focus leaves it closed.
        MainActivity.sendMessage(MainActivity.COMMAND_TEXTEDIT_HIDE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard(activity).isSoftInputVisible());
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard(activity).isSoftInputVisible());
    }

    @Test
    public void inputTypeTokensMatchWholeTokensOnly() {
        // The expected value is only the named token's type, so a token whose text contains
        // another token's must not add that token's bits.
        MainActivity.set_input_type("input-web-email;");
        assertEquals(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, MainActivity.input_type);
        MainActivity.set_input_type("input-datetime-normal;");
        assertEquals(InputType.TYPE_DATETIME_VARIATION_NORMAL, MainActivity.input_type);
    }
}
