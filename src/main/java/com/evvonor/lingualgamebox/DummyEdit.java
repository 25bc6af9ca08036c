package com.evvonor.lingualgamebox;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * The small view that takes focus and the soft keyboard's input. Its keys, and the text that the
 * keyboard commits, reach the engine as key presses.
 */
public class DummyEdit extends TextView implements View.OnKeyListener {

    /**
     * Both focus flags are needed: focusable alone would not take focus from a touch.
     */
    public DummyEdit( Context context ) {
        super( context );
        this.setFocusableInTouchMode( true );
        this.setFocusable( true );
        // Empty, it would have no width, and a view without a size takes no focus.
        this.setMinWidth( 1 );
        this.setOnKeyListener( this );
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public boolean onKey( View v, int keyCode, KeyEvent event ) {
        // Handled as the game surface handles its keys, game pads included.
        return MainActivity.surface_view.onKey( v, keyCode, event );
    }

    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs ) {
        // The input type chosen by set_input_type.
        outAttrs.inputType = MainActivity.input_type;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Not a full editor: committed text becomes the key presses that type it.
        return new BaseInputConnection( this, false ) {
            @Override
            public boolean sendKeyEvent( KeyEvent event ) {
                return DummyEdit.this.dispatchKeyEvent( event );
            }

            @Override
            public boolean commitText( CharSequence text, int newCursorPosition ) {
                // getEvents gives null when a character cannot be typed on the virtual keyboard
                // map; then nothing is sent and the commit reports failure.
                KeyEvent[] events = KeyCharacterMap.load( KeyCharacterMap.VIRTUAL_KEYBOARD ).getEvents( text.toString().toCharArray() );
                if ( events == null ) return false;
                // Each character gives a down and an up event, so "hi" sends four events.
                for ( KeyEvent event: events ) {
                    this.sendKeyEvent( event );
                }
                return true;
            }
        };
    }
}
