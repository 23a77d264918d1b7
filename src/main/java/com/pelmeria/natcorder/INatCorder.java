package com.pelmeria.natcorder;

/**
 * Media recorder
 */
public interface INatCorder {
    /**
     * Check if recording is ongoing
     * @return true if recording, false if not
     */
    boolean isRecording ();
    /**
     * Start recording
     */
    void startRecording ();
    /**
     * Stop recording
     */
    void stopRecording ();
    /**
     * Set video encoding format
     */
    void setVideoFormat (int width, int height, int framerate, int bitrate, int keyframeInterval);
    /**
     * Set audio encoding format
     */
    void setAudioFormat (int sampleRate, int channelCount);
    /**
     * Encode a video frame
     */
    void encodeFrame (Frame frame);
    /**
     * Encode audio samples
     */
    void encodeSamples (float[] sampleBuffer, long timestamp);
}
