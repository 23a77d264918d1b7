/*
 * Immutable holder for one frame to encode: its texture ID, texture handle and timestamp, each set
 * once.
 */
package com.pelmeria.natcorder;

/**
 * A single video frame
 */
public final class Frame {
    public final long textureID, textureHandle, timestamp;
    public Frame (long textureID, long textureHandle, long timestamp) {
        this.textureID = textureID;
        this.textureHandle = textureHandle;
        this.timestamp = timestamp;
    }
}
