package com.pelmeria.natcorder.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * GIF image data: variable-length LZW codes in sub-blocks
 */
public final class LZWEncoder {

    private static final int MAX_CODES = 4096;                          // 12-bit codes at most
    private final int pixelCount;
    private final int initCodeSize;                                     // Minimum code size
    private final int clearCode, endCode;
    private final byte[] block = new byte[255];                         // Current sub-block
    private int blockSize;
    private int bits, bitCount;                                         // Bits not yet written, LSB first
    private int codeSize, nextCode;
    private OutputStream output;

    public LZWEncoder (int width, int height, int colorDepth) {
        pixelCount = width * height;
        initCodeSize = Math.max(2, colorDepth);
        clearCode = 1 << initCodeSize;
        endCode = clearCode + 1;
    }

    /**
     * Write the image data for one frame of palette indices
     */
    public void encode (byte[] indices, OutputStream output) throws IOException {
        this.output = output;
        output.write(initCodeSize);
        // Each code maps (prefix code << 8 | next index) to its table code
        HashMap<Integer, Integer> table = new HashMap<>();
        codeSize = initCodeSize + 1;
        nextCode = endCode + 1;
        writeCode(clearCode);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < pixelCount; i++) {
            int index = indices[i] & 0xff;
            Integer code = table.get((prefix << 8) | index);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(prefix);
            if (nextCode < MAX_CODES)
                table.put((prefix << 8) | index, nextCode++);
            else {
                // The table is full, so start over
                writeCode(clearCode);
                table.clear();
                codeSize = initCodeSize + 1;
                nextCode = endCode + 1;
            }
            prefix = index;
        }
        writeCode(prefix);
        writeCode(endCode);
        if (bitCount > 0) writeByte(bits);
        if (blockSize > 0) writeBlock();
        output.write(0);                                                // Block terminator
    }

    private void writeCode (int code) throws IOException {
        bits |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bits);
            bits >>>= 8;
            bitCount -= 8;
        }
        // The decoder reads the next code one bit wider once its table reaches this width
        if (nextCode >= (1 << codeSize) && codeSize < 12) codeSize++;
    }

    private void writeByte (int value) throws IOException {
        block[blockSize++] = (byte) value;
        if (blockSize == block.length) writeBlock();
    }

    private void writeBlock () throws IOException {
        output.write(blockSize);
        output.write(block, 0, blockSize);
        blockSize = 0;
    }
}
