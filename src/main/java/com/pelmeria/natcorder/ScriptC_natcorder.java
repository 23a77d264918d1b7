/*
 * Java binding for the RenderScript script named "natcorder", exposing its `input` global and its
 * floyd_steinberg_dither kernel. The script is loaded from a raw resource, and callers bind the
 * source image with set_input before launching the kernel. The kernel is then run over an 8-bit
 * output allocation. GIFEncoder uses it this way and copies each dithered result out afterwards.
 */
package com.pelmeria.natcorder;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_natcorder extends ScriptC {
    // Field IDs
    private static final int inputIdx = 0;
    /**
     * Java-side copy of the last value passed to set_input, so get_input returns it without asking
     * the script.
     */
    private Allocation input;
    // Kernel IDs
    private static final int floydSteinbergDitherIdx = 1;
    // Expansion Types
    private FieldPacker allocationFieldPacker; private Element allocationElement;
    private Element u8Element;
    // Resource Name
    private static final String resourceName = "natcorder";
    // Constructors
    public ScriptC_natcorder(RenderScript rs) {
        // Looks the compiled script up by raw resource name in the application package;
        // getIdentifier returns 0 when no such resource exists.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                    resourceName, "raw", rs.getApplicationContext().getPackageName()));
    }
    public ScriptC_natcorder(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        // The element that any allocation passed to the dither kernel must be compatible with.
        u8Element = Element.U8(rs);
    }
    // Field Setter Methods
    public synchronized void set_input(Allocation v) {
        // Binds the allocation to script global slot 0 first, so the cached field only changes
        // once the script has it.
        setVar(inputIdx, v);
        input = v;
    }
    // Field Getter Methods
    public Allocation get_input() {
        return input;
    }
    public Script.FieldID getFieldID_input() {
        return createFieldID(inputIdx, null);
    }
    // Kernel: floyd_steinberg_dither
    public Script.KernelID getKernelID_floyd_steinberg_dither() {
        return createKernelID(floydSteinbergDitherIdx, 58, null, null);
    }
    public void forEach_floyd_steinberg_dither(Allocation ain) {
        // Launches over the whole allocation with no launch options.
        forEach_floyd_steinberg_dither(ain, null);
    }
    public void forEach_floyd_steinberg_dither(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            // Rejects the allocation in Java before launch if its element is not unsigned 8-bit.
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // The caller's allocation is the kernel's output and no input allocation is given; the
        // kernel reads pixels through the `input` global instead.
        forEach(floydSteinbergDitherIdx, (Allocation)null, ain, null, sc);
    }
}
