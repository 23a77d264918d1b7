// Stand-in for what a device or Unity provides; see README.md, "Stand-ins".
package com.pelmeria.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongConsumer;

/**
 * Stand-in for a device's buffer queue behind EGL window surfaces (Robolectric shadow of EGL14).
 * Each swap hands one buffer, with its presentation time in nanoseconds, to the consumer of the
 * window's Surface. Nothing is drawn, so the buffer is blank.
 */
@Implements(EGL14.class)
public class ShadowBufferQueue extends ShadowEGL14 {

    private static final Map<Surface, LongConsumer> consumers = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<EGLSurface, Long> presentationTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    // Makes a Surface whose buffers go to the consumer
    public static Surface surface (LongConsumer consumer) {
        Surface surface = new Surface();
        consumers.put(surface, consumer);
        return surface;
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface (EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        windows.put(surface, (Surface) window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers (EGLDisplay display, EGLSurface surface) {
        LongConsumer consumer = consumers.get(windows.get(surface));
        Long time = presentationTimes.get(surface);
        if (consumer != null) consumer.accept(time != null ? time : System.nanoTime());
        return true;
    }

    /**
     * Stand-in for EGL_ANDROID_presentation_time (Robolectric shadow of EGLExt)
     */
    @Implements(EGLExt.class)
    public static class ShadowPresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID (EGLDisplay display, EGLSurface surface, long time) {
            presentationTimes.put(surface, time);
            return true;
        }
    }
}
