// Stand-in for the audio device behind AudioTrack: Robolectric's own shadow writes bytes but has no
// write of shorts, so this one takes 16-bit samples, at most 1024 a call, as a device's buffer
// would, and counts them for the tests.
package com.evvonor.lingualgamebox;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioDevice extends ShadowAudioTrack {

    public static int shorts_written = 0;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Caps even blocking writes at 1024, unlike real AudioTrack.
        int taken = Math.min(sizeInShorts, 1024);
        shorts_written += taken;
        return taken;
    }
}
