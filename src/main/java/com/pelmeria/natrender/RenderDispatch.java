package com.pelmeria.natrender;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Made by the host on its render thread, whose EGL context recorder contexts share
 */
public class RenderDispatch {

    private final EGLContext context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RenderDispatch () {
        this.context = EGL14.eglGetCurrentContext();
    }

    public EGLContext getContext () {
        return context;
    }

    // Runs the task on the dispatcher's own thread
    public void dispatch (Runnable task) {
        executor.execute(task);
    }
}
