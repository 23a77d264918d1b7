package com.pelmeria.natcorder;

import android.os.StrictMode;

import com.pelmeria.natcorder.gif.GIFRecorder;
import com.pelmeria.natcorder.mp4.MP4Recorder;
import com.pelmeria.natrender.RenderDispatch;

/**
 * NatCorder is a media recorder for audio and video.
 */
public class NatCorder {

    static {
        // Replaces the process-wide VM policy with one that has no detections enabled. This runs
        // once, when the class is first loaded.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static NatCorderDelegate delegate;
    public static RenderDispatch dispatcher;
    public static String writePath;
    private INatCorder recorder;

    // Constructor
    public NatCorder (NatCorderDelegate delegate, RenderDispatch dispatcher, String writePath) {
        // These are static, so each new NatCorder overwrites them for all recorders, and recorders
        // read them directly.
        NatCorder.delegate = delegate;
        NatCorder.dispatcher = dispatcher;
        NatCorder.writePath = writePath;
    }

    /**
     * Start recording
     */
    public synchronized void startRecording(int fileType, int videoWidth, int videoHeight, int videoFramerate, int videoBitrate, int videoGOP, int audioSampleRate, int audioChannelCount) {
        // 1 selects MP4 and 2 selects GIF. The GIF path takes video only, so the audio arguments
        // are ignored for it.
        switch (fileType) {
            case 1:
                recorder = new MP4Recorder();
                recorder.setVideoFormat(videoWidth, videoHeight, videoFramerate, videoBitrate, videoGOP);
                // The audio format is set only for a positive sample rate; otherwise audio is
                // never configured.
                if (audioSampleRate > 0) recorder.setAudioFormat(audioSampleRate, audioChannelCount);
                break;
            case 2:
                recorder = new GIFRecorder();
                recorder.setVideoFormat(videoWidth, videoHeight, videoFramerate, videoBitrate, videoGOP);
                break;
            default:
                break;
        }
        recorder.startRecording();
    }

    /**
     * Stop recording
     */
    public synchronized void stopRecording () {
        recorder.stopRecording();
        // Clearing the reference makes isRecording report false at once, even while the recorder
        // still drains queued frames.
        recorder = null;
    }

    /**
     * Check if the recorder is recording
     * @return True if recording. False otherwise.
     */
    public synchronized boolean isRecording () {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Encode a video frame
     * @param textureID OpenGL ES texture ID
     * @param textureHandle Texture handle
     * @param timestamp Frame timestamp
     */
    public void encodeFrame (long textureID, long textureHandle, long timestamp) {
        recorder.encodeFrame(new Frame(textureID, textureHandle, timestamp));
    }

    /**
     * Encode audio samples
     * @param sampleBuffer Sample buffer
     * @param timestamp Audio sample timestamp
     */
    public void encodeSamples (float[] sampleBuffer, long timestamp) {
        recorder.encodeSamples(sampleBuffer, timestamp);
    }

    /**
     * Current system timestamp
     * @return Current system timestamp
     */
    public long currentTimestamp () {
        // Monotonic nanoseconds unrelated to wall-clock time; only differences between two values
        // carry meaning.
        return System.nanoTime();
    }
}
