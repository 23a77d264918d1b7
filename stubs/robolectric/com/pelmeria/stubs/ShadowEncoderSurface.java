// Stand-in for what a device or Unity provides; see README.md, "Stand-ins".
package com.pelmeria.stubs;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a video encoder's input surface (Robolectric shadow of MediaCodec). Each buffer
 * swapped onto the surface becomes one blank input frame at its presentation time, and the end
 * of input stream one empty input buffer flagged end of stream. Robolectric's pass-through codec
 * does the rest.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderSurface extends ShadowMediaCodec {

    @RealObject private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface () {
        return ShadowBufferQueue.surface(time -> queueInput(time / 1000L, -1, 0));
    }

    @Implementation
    protected void signalEndOfInputStream () {
        queueInput(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    // A size of -1 fills the input buffer
    private void queueInput (long timeUs, int size, int flags) {
        int index = codec.dequeueInputBuffer(1000000L);
        if (index < 0) return;
        if (size < 0) size = codec.getInputBuffer(index).capacity();
        codec.queueInputBuffer(index, 0, size, timeUs, flags);
    }
}
