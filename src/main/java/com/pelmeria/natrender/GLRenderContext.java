/*
 * Runs a GL ES 2 context on a thread of its own, drawing into an Android Surface whenever its
 * RenderTrigger fires. start stores the delegate and starts the thread; run sets up EGL sharing
 * the given context, calls onStart, then onRender after each trigger while running, then onStop,
 * and tears EGL down. stop clears running and fires the trigger so a waiting loop wakes and exits.
 * swapBuffers and setPresentationTime use the display and surface set in run, so they belong in
 * delegate calls on this thread.
 */
package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL context on its own thread, rendering to a Surface each time its trigger fires
 */
public class GLRenderContext implements Runnable {

    private final EGLContext sharedContext;
    private final Surface surface;
    private final RenderTrigger trigger;
    private final boolean recordable;
    private RenderContextDelegate delegate;
    private EGLDisplay display;
    private EGLSurface eglSurface;
    /**
     * Volatile because stop may run on another thread while run reads the flag.
     */
    private volatile boolean running;

    public GLRenderContext (EGLContext sharedContext, Surface surface, RenderTrigger trigger, boolean recordable) {
        this.sharedContext = sharedContext;
        this.surface = surface;
        this.trigger = trigger;
        this.recordable = recordable;
    }

    public void start (RenderContextDelegate delegate) {
        this.delegate = delegate;
        running = true;
        new Thread(this, "NatRender Context Thread").start();
    }

    // Ends the render loop once the current onRender returns
    public void stop () {
        // Cleared before the trigger, so the woken loop already sees false and skips onRender.
        running = false;
        trigger.trigger();
    }

    public void swapBuffers () {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    // Time in nanoseconds at which the next swapped frame is presented
    public void setPresentationTime (long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanoseconds);
    }

    @Override
    public void run () {
        // Setup EGL
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor versions land in version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            recordable ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for just one config and uses it for both the context and the surface.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // Sharing sharedContext makes its textures usable in this context.
        EGLContext context = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        // Current from here on, for all three delegate callbacks.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        // Render loop
        delegate.onStart();
        try {
            while (running) {
                trigger.await();
                // Checked again after waking so a stop's trigger leads to no further onRender.
                if (running) delegate.onRender();
            }
        } catch (InterruptedException ex) {
            Log.e("Unity", "NatRender Error: Render thread interrupted");
        }
        delegate.onStop();
        // Release EGL
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }
}
