// Stand-in for what a device or Unity provides; see README.md, "Stand-ins".
package com.pelmeria.stubs;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the RenderScript driver (Robolectric shadow of Allocation): an IO-input
 * allocation's Surface, each of whose buffers the allocation announces to its listener.
 * Kernel launches and reads stay as Robolectric has them, so indices read back are 0.
 */
@Implements(Allocation.class)
public class ShadowRenderScriptDriver {

    @RealObject private Allocation allocation;
    private Surface surface;

    @Implementation
    protected synchronized Surface getSurface () {
        // The listener that setOnBufferAvailableListener set hears each buffer
        if (surface == null) surface = ShadowBufferQueue.surface(time -> {
            Allocation.OnBufferAvailableListener listener = ReflectionHelpers.getField(allocation, "mBufferNotifier");
            if (listener != null) listener.onBufferAvailable(allocation);
        });
        return surface;
    }

    /**
     * Stand-in for the driver loading a compiled script (Robolectric shadow of ScriptC): the
     * kernel's bitcode is not built here, so the script just gets an id.
     */
    @Implements(ScriptC.class)
    public static class ShadowCompiledScript {
        @Implementation
        protected static long internalCreate (RenderScript rs, Resources resources, int resourceID) {
            return 1;
        }
    }
}
