package com.pelmeria.natcorder.gif;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Type;
import android.util.Log;

import com.pelmeria.natcorder.ScriptC_natcorder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Real-time GIF encoder
 */
public final class GIFEncoder implements Runnable {

    private final int PALETTE_SIZE = 7;                                 // Green levels in the palette; red and blue use one fewer
    private final int width, height;                                    // Encoding dimensions
    private final int delay;                                            // Frame delay in 1/100 seconds
    private final OutputStream output;                                  // Output stream
    private final ScriptC_natcorder rsScript;                           // For indexing pixels
    private final ArrayList<byte[]> writeQueue;                         // Output queue
    private final Thread writerThread;                                  // Output writer
    private final Allocation indexedOutAllocation;                      // For indexing pixels
    private final Object writeFence = new Object();

    /**
     * Create a GIF encoder.
     * Frame dimensions and framerate are required at init
     */
    public GIFEncoder (int frameWidth, int frameHeight, int framerate, OutputStream outputStream) {
        // Apply params
        width = frameWidth;
        height = frameHeight;
        // Hundredths of a second, truncated. 30 fps gives 3, which plays back at 33.3 fps; 60 fps
        // gives 1; anything above 100 fps gives 0.
        delay = (int)(100f / framerate);
        output = outputStream;
        // Create output queue
        writeQueue = new ArrayList<byte[]>();
        // For indexing
        rsScript = new ScriptC_natcorder(GIFRecorder.rs);
        // One unsigned byte per pixel, holding the palette index written by the dither kernel.
        Type.Builder indexedOutType = new Type.Builder(GIFRecorder.rs, Element.U8 (GIFRecorder.rs)).setX (frameWidth).setY (frameHeight);
        indexedOutAllocation = Allocation.createTyped(GIFRecorder.rs, indexedOutType.create(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // Log
        Log.d("Unity", "NatCorder: Preparing GIF encoder with format: " + frameWidth + "x" + frameHeight + " @" + framerate + "Hz");
        // Create writer thread
        writerThread = new Thread(this, "NatCorder GIF Encoding Thread");
        // The writer starts immediately and writes the file headers before any frame arrives.
        writerThread.start();
    }

    /**
     * Encode an RGBA frame
     */
    public void addFrame (Allocation frameAllocation) {
        // Dither
        byte[] indexedOut = new byte[width * height];
        // Set before the kernel runs, since the kernel reads the frame through this global.
        rsScript.set_input(frameAllocation);
        rsScript.forEach_floyd_steinberg_dither(indexedOutAllocation);
        // A new array is made per frame because the queue holds it until the writer consumes it.
        // Reusing one buffer would overwrite frames that are still queued.
        indexedOutAllocation.copyTo(indexedOut);
        // Enqueue
        synchronized (writeFence) { writeQueue.add(indexedOut); }
    }

    /**
     * Finish writing.
     * This method blocks until all buffered frames are written.
     */
    public void finish () {
        // Clears the calling thread's own interrupt flag, so a pending interrupt cannot make join
        // throw before the writer has finished.
        Thread.interrupted();
        // The interrupt is the end-of-stream signal: the writer drains the remaining frames,
        // writes the trailer and closes the stream.
        writerThread.interrupt();
        try {
            writerThread.join();
        } catch (InterruptedException ex) {
            Log.d("Unity", "NatCorder: Failed to join GIF encoder writer thread with exception: " + ex);
        }
        // addFrame uses both of these, so it must not be called once finish has run.
        indexedOutAllocation.destroy();
        rsScript.destroy();
    }

    /** Encoder thread loop */
    @Override
    public void run () {
        // Write headers
        try {
            // This order is fixed by the GIF89a format: signature, screen descriptor, global color
            // table, then extensions.
            writeString("GIF89a");
            writeLSD();                        // Logical Screen Descriptor
            writeGCT();                        // Global Color Table
            writeNetscapeExt();                // Use NETSCAPE 2.0 extension to turn GIF into looping animation
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder: GIF encoder failed to start with exception: " + ex.getLocalizedMessage());
        }
        // Process
        boolean eos = false;
        while (true) {
            // Thread.interrupted clears the flag, so end of stream is latched in eos. Frames still
            // queued are written before exiting.
            if (Thread.interrupted()) {
                Log.d("Unity", "NatCorder: GIF encoder detected EOS marker");
                eos = true;
            }
            byte[] indexedOut;
            synchronized (writeFence) {
                // Check EOS
                if (writeQueue.size() == 0) {
                    // Exits only once end of stream is seen and the queue is empty; until then it
                    // keeps polling.
                    if (eos) break;
                    else continue;
                }
                // Dequeue
                indexedOut = writeQueue.get(0);
                writeQueue.remove(0);
            }
            // Write
            try {
                // Write sub-block
                writeGraphicCtrlExt();      // use graphic control extension
                // Its packed byte 0x07 leaves the local color table flag clear, so every frame
                // uses the global table.
                writeImageDescriptor();     // input graphic
                writePixels(indexedOut);
            } catch (IOException ex) {
                Log.e("Unity", "NatCorder: GIF encoder failed to write frame with exception: " + ex.getLocalizedMessage());
            }
        }
        // Finish up
        try {
            // 0x3B ends the file; it is written even if some frame writes failed.
            output.write(';');                    // GIF trailer
            output.flush();
            output.close();
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder: GIFEncoder failed to finish with exception: " + ex.getLocalizedMessage());
        }
    }

    // Quantization
    private void quantize(Allocation rgbAllocation) { }

    // Dithering
    private void dither () { }

    /**
     * Write GIF graphic control extension
     */
    private void writeGraphicCtrlExt () throws IOException {
        output.write(0x21);                        // extension introducer
        output.write(0xf9);                        // graphic control label
        output.write(4);                        // block size
        output.write(0);                        // reserved + reserved + disposal method (3 bits) + transparency flag
        writeShort(delay);                    // delay x 1/100 sec
        output.write(0);                        // transparent color index
        output.write(0);                        // null terminator
    }

    /**
     * Write GIF logical screen descriptor
     */
    private void writeLSD () throws IOException {
        // Logical screen width + height
        writeShort(width);
        writeShort(height);
        // Packed byte: 0x80 means a global table is present, 0x70 gives 8-bit color resolution,
        // and 0x07 gives a table of 2^(7+1) = 256 entries, matching writeGCT.
        output.write 	(0x80 | 0x70 | 0x00 | 0x07);	// global color table flag + color resolution + sort flag + gct size
        output.write(0);                                                    // background color index
        output.write(0);                                                    // pixel aspect ratio - assume 1:1
    }

    /**
     * Write GIF global color table.
     * Our PALETTE_SIZE and component mappings assume that the GCT has 256 palette entries
     */
    private void writeGCT () throws IOException {
        int index = 0;
        byte[] GCT = new byte[256 * 3];
        // 6 red × 7 green × 6 blue = 252 entries, index = r*42 + g*6 + b; entries 252 to 255 are
        // black padding. Red and blue levels are 0, 51, 102, 153, 204, 255; green levels are 0,
        // 42, 85, 127, 170, 212, 255.
        for (int r = 0; r < PALETTE_SIZE - 1; r++) {            // PALETTE_SIZE-1 red
            for (int g = 0; g < PALETTE_SIZE; g++) {            // PALETTE_SIZE green
                for (int b = 0; b < PALETTE_SIZE - 1; b++) {    // PALETTE_SIZE-1 blue
                    GCT[3 * index] = (byte) (r * 255 / (PALETTE_SIZE - 2));
                    GCT[3 * index + 1] = (byte) (g * 255 / (PALETTE_SIZE - 1));
                    GCT[3 * index + 2] = (byte) (b * 255 / (PALETTE_SIZE - 2));
                    index++;
                }
            }
        }
        for (; index < 256; index++)
            GCT[3 * index + 2] = GCT[3 * index + 1] = GCT[3 * index] = 0;
        // Write
        output.write(GCT);
    }

    /**
     * Write GIF image descriptor
     */
    private void writeImageDescriptor () throws IOException {
        // Left + top
        output.write(0x2c);    // image separator
        writeShort(0);        // left
        writeShort(0);        // top
        // Dimensions
        writeShort(width);
        writeShort(height);
        // Packed fields
        output.write(0x07);
    }

    /**
     * Write Netscape extension to enable repeat
     */
    private void writeNetscapeExt () throws IOException {
        output.write 	(0x21);        // Extension
        output.write 	(0xff);        // Application Extension Label
        output.write 	(11);        // Block size = 11 bytes
        writeString     ("NETSCAPE2.0");
        output.write    (3);        // Block size = 3 bytes
        output.write    (1);        // Loop sub-block ID
        writeShort  	(0);        // loop count (0 = infinite)
        output.write    (0);        // Block terminator
    }

    /**
     * Pixel encoding
     */
    private void writePixels (byte[] indexedOut) throws IOException {
        // Code size 8 matches the 256-entry palette. A new encoder is made per frame, so each
        // image starts with fresh LZW state.
        LZWEncoder encoder = new LZWEncoder(width, height, 8);
        encoder.encode(indexedOut, output);
    }

    // Write short to output in little endian
    private void writeShort (int value) throws IOException {
        // GIF stores 16-bit fields little-endian. Only the low 16 bits are written, so larger
        // values wrap.
        output.write(value & 0xff);
        output.write((value >> 8) & 0xff);
    }

    // Write string to output
    private void writeString (String value) throws IOException {
        // Each char is narrowed to one byte, so only ASCII text comes out as written.
        for (int i = 0; i < value.length(); i++)
            output.write((byte)value.charAt(i));
    }
}
