package com.pelmeria.natcorder;

/**
 * Receives recorder events. Unity implements it.
 */
public interface NatCorderDelegate {
    /**
     * A frame has been drawn, so its texture may be released
     */
    void onEncode (long textureHandle);
    /**
     * The recording at path is complete
     */
    void onVideo (String path);
}
