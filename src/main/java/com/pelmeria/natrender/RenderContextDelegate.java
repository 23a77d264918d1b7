package com.pelmeria.natrender;

/**
 * Called on a GLRenderContext's thread while its EGL context is current
 */
public interface RenderContextDelegate {
    void onStart ();
    void onRender ();
    void onStop ();
}
