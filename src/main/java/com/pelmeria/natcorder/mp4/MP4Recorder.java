/*
 * Records H.264 video, plus AAC audio when a sample rate was set, into an MP4 file in
 * NatCorder.writePath. startRecording builds the codecs and muxer, then has the dispatcher thread
 * create a render context on the video encoder's input surface. encodeFrame queues frames and
 * fires the trigger; onRender, on the context's thread, blits each texture into that surface and
 * drains encoded output. encodeSamples converts audio to 16-bit PCM and feeds the audio encoder on
 * the caller's thread under audioFence. Encoded samples are held until every configured track has
 * a format and the muxer starts; the end-of-stream frame stops the loop, and onStop drains,
 * releases and reports the path.
 */
package com.pelmeria.natcorder.mp4;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.pelmeria.natcorder.Frame;
import com.pelmeria.natcorder.INatCorder;
import com.pelmeria.natcorder.NatCorder;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;
import com.pelmeria.natrender.RenderContextDelegate;
import com.pelmeria.natrender.RenderTrigger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * MP4 recorder: H.264 video and optional AAC audio
 */
public class MP4Recorder implements INatCorder, RenderContextDelegate {

    /**
     * Texture ID that marks end of stream in frameQueue; stopRecording queues a frame carrying it.
     */
    private static final int ENCODER_EOS = -1;
    /**
     * Input dequeues use this wait, and so do output drains at end of stream; other drains poll
     * with zero.
     */
    private static final long DEQUEUE_TIMEOUT = 10000L;                 // Microseconds

    private File outputFile;
    private int width, height, framerate, bitrate, keyframeInterval;
    private int sampleRate, channelCount;
    private MediaCodec videoEncoder, audioEncoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until addTrack stores the muxer's index; addTrack's start check tests for values
     * below zero.
     */
    private int videoTrack = -1, audioTrack = -1;
    /**
     * Read and written only under the instance lock, which addTrack, writeSample and onStop hold,
     * so the render and audio threads see one consistent start.
     */
    private boolean muxerStarted;
    private final ArrayList<Sample> pendingSamples = new ArrayList<>(); // Held until the muxer starts
    /**
     * Zero means not yet set; startTime stores the first timestamp it is given, in nanoseconds as
     * onRender uses it.
     */
    private long firstTimestamp;
    private Surface inputSurface;
    private GLBlitEncoder blitEncoder;
    private GLRenderContext videoRenderer;
    /**
     * Fired by encodeFrame and by the render context's stop; one wake lets onRender empty the
     * whole queue.
     */
    private final RenderTrigger frameTrigger = new RenderTrigger();
    /**
     * Frames in arrival order, including the end-of-stream marker; callers of encodeFrame add and
     * onRender removes, both under frameFence.
     */
    private final ArrayList<Frame> frameQueue = new ArrayList<>();
    private final Object frameFence = new Object();
    /**
     * Keeps encodeSamples apart from onStop's end of the audio stream, after which audioEncoder is
     * null and later samples are dropped.
     */
    private final Object audioFence = new Object();
    private boolean stopping;


    @Override
    public boolean isRecording () {
        // Turns false as soon as a stop is requested, before the encoders have drained.
        return muxer != null && !stopping;
    }

    @Override
    public void startRecording () {
        // Create output file
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date());
        // The name carries local time down to milliseconds, so recordings started in different
        // milliseconds get different files.
        outputFile = new File(NatCorder.writePath, "recording_" + timestamp + ".mp4");
        // Create encoders and muxer
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            // Surface color format means input comes through createInputSurface, so frames reach
            // the encoder as GL buffer swaps rather than input buffers.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            // MediaFormat reads this key in seconds between keyframes.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be made after configure and before start.
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();
            // Audio only once setAudioFormat has given a sample rate
            if (sampleRate > 0) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // 64 kbit/s per channel, e.g. 128000 for stereo.
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channelCount);
                audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }
            // Made last, since isRecording reports a non-null muxer as recording.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ex) {
            // No render context is started on this path, so onVideo is never called for it.
            Log.e("Unity", "NatCorder Error: Failed to create MP4 encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        // Inside the anonymous Runnable, this would name the Runnable, so the recorder is captured
        // here for start.
        final MP4Recorder self = this;
        NatCorder.dispatcher.dispatch(new Runnable() {
            @Override
            public void run () {
                // The encoder's input surface is recordable, so the context is made for it
                videoRenderer = new GLRenderContext(NatCorder.dispatcher.getContext(), inputSurface, frameTrigger, true);
                // Its thread calls onStart, then onRender for each trigger, then onStop.
                videoRenderer.start(self);
            }
        });
        Log.d("Unity", "NatCorder: MP4 recorder started recording");
    }

    @Override
    public void stopRecording () {
        // End of stream goes through the same queue, so frames queued before it are still
        // rendered.
        encodeFrame(new Frame(ENCODER_EOS, 0, 0));
        // Set after the marker is queued, so isRecording turns false while frames may still be
        // rendering.
        stopping = true;
    }

    @Override
    public void setVideoFormat (int width, int height, int framerate, int bitrate, int keyframeInterval) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.keyframeInterval = keyframeInterval;
    }

    @Override
    public void setAudioFormat (int sampleRate, int channelCount) {
        // A sample rate of 0 leaves out the audio encoder and audio track; addTrack and the buffer
        // timing read it too.
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    @Override
    public void encodeFrame (Frame frame) {
        // The first frame or sample call fixes time zero; the end-of-stream marker's zero
        // timestamp is kept off the clock.
        if (frame.textureID != ENCODER_EOS) startTime(frame.timestamp);
        synchronized (frameFence) { frameQueue.add(frame); }
        frameTrigger.trigger();
    }

    @Override
    public void encodeSamples (float[] sampleBuffer, long timestamp) {
        synchronized (audioFence) {
            // Null when no audio was configured, or once onStop has ended the audio stream.
            if (audioEncoder == null) return;
            // 16-bit PCM
            ByteBuffer pcm = ByteBuffer.allocate(2 * sampleBuffer.length).order(ByteOrder.nativeOrder());
            for (float sample : sampleBuffer)
                pcm.putShort((short) (Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE));
            // Flip sets the limit to the bytes written and the position to 0 for the loop below.
            pcm.flip();
            // Nanoseconds since start, divided to the microseconds queueInputBuffer takes.
            long time = (timestamp - startTime(timestamp)) / 1000L;
            // Split over as many input buffers as the samples need
            while (pcm.hasRemaining()) {
                int index = audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
                if (index < 0) {
                    // With no input buffer free, taking output lets the codec free one; then the
                    // dequeue is tried again.
                    drain(audioEncoder, false);
                    continue;
                }
                ByteBuffer input = audioEncoder.getInputBuffer(index);
                int size = Math.min(input.remaining(), pcm.remaining());
                // Each piece is offset by the sample frames already queued: stereo at 44100 Hz
                // after 4096 bytes is 1024 frames, 1000000 * 1024 / 44100 = 23219 µs later.
                long bufferTime = time + 1000000L * (pcm.position() / (2 * channelCount)) / sampleRate;
                // The PCM buffer is heap-allocated and never sliced, so its position is also the
                // index into its array.
                input.put(pcm.array(), pcm.position(), size);
                pcm.position(pcm.position() + size);
                audioEncoder.queueInputBuffer(index, 0, size, bufferTime, 0);
            }
            // A non-blocking drain of whatever is encoded so far.
            drain(audioEncoder, false);
        }
    }

    @Override
    public void onStart () {
        // Runs on the render thread with its context current, which blitEncoder needs to compile
        // its shaders.
        blitEncoder = GLBlitEncoder.blitEncoder();
    }

    @Override
    public void onRender () {
        while (true) {
            Frame frame;
            synchronized (frameFence) {
                // Drains everything queued since the last trigger.
                if (frameQueue.size() == 0) return;
                frame = frameQueue.get(0);
                frameQueue.remove(0);
            }
            if (frame.textureID == ENCODER_EOS) {
                // Clears the loop's running flag; once this onRender returns, run calls onStop.
                videoRenderer.stop();
                return;
            }
            // The Frame holds the ID as a long; GL takes the texture name as an int.
            blitEncoder.blit((int) frame.textureID);
            // Presented at the frame's own time, on the clock that audio shares
            videoRenderer.setPresentationTime(frame.timestamp - startTime(frame.timestamp));
            // The swap hands the drawn frame to the encoder surface at the time set just above.
            videoRenderer.swapBuffers();
            drain(videoEncoder, false);
            // Once drawn, the frame's texture may be released by the host.
            NatCorder.delegate.onEncode(frame.textureHandle);
        }
    }

    @Override
    public void onStop () {
        // Still on the render thread with the context current, as GL deletion needs.
        blitEncoder.release();
        // End both streams and write out what the encoders still hold
        videoEncoder.signalEndOfInputStream();
        drain(videoEncoder, true);
        videoEncoder.stop();
        videoEncoder.release();
        synchronized (audioFence) {
            if (audioEncoder != null) {
                // Waits without a time limit for an input buffer to carry the empty end-of-stream
                // buffer.
                int index = audioEncoder.dequeueInputBuffer(-1);
                audioEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(audioEncoder, true);
                audioEncoder.stop();
                audioEncoder.release();
                // Cleared so encodeSamples returns early from now on.
                audioEncoder = null;
            }
        }
        // Same lock as addTrack and writeSample, so no sample write overlaps the stop.
        synchronized (this) {
            // MediaMuxer.stop is only valid on a started muxer, so it is skipped if no sample ever
            // started it.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
        inputSurface.release();
        Log.d("Unity", "NatCorder: Released MP4 recorder");
        // Reported after release, when the muxer has finished writing the file.
        NatCorder.delegate.onVideo(outputFile.getAbsolutePath());
    }

    // The first frame or samples set the start of the clock that both streams share
    private synchronized long startTime (long timestamp) {
        // E.g. a first frame at 5000000000 ns and audio at 5033000000 ns gives the audio 33000000
        // ns, which encodeSamples turns into 33000 µs.
        if (firstTimestamp == 0) firstTimestamp = timestamp;
        return firstTimestamp;
    }

    /**
     * Write out the encoder's output; at end of stream, wait until it is all out
     */
    private void drain (MediaCodec encoder, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Polls without waiting during recording; at end of stream waits in 10 ms steps.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? DEQUEUE_TIMEOUT : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At end of stream, keep waiting until the flagged buffer comes out.
                if (endOfStream) continue;
                return;
            }
            // Each encoder reports its format before its first data buffer; the negative index
            // then falls to the next check.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) addTrack(encoder);
            // Other negative status codes carry no buffer and are skipped.
            if (index < 0) continue;
            // Codec config is in the track format already
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                writeSample(encoder == videoEncoder ? videoTrack : audioTrack, encoder.getOutputBuffer(index), info);
            encoder.releaseOutputBuffer(index, false);
            // The end-of-stream buffer is the last one, so the drain stops here.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    // The muxer starts once every configured track has its format
    private synchronized void addTrack (MediaCodec encoder) {
        // Tracks must be added before muxer.start.
        int track = muxer.addTrack(encoder.getOutputFormat());
        if (encoder == videoEncoder) videoTrack = track;
        else audioTrack = track;
        // With audio configured, the first encoder to report a format returns here and the second
        // starts the muxer.
        if (videoTrack < 0 || (sampleRate > 0 && audioTrack < 0)) return;
        muxer.start();
        muxerStarted = true;
        // Held samples go out in arrival order; each copy is already flipped for reading.
        for (Sample sample : pendingSamples)
            muxer.writeSampleData(sample.track, sample.data, sample.info);
        pendingSamples.clear();
    }

    private synchronized void writeSample (int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Narrows the encoder's buffer to just this sample's bytes.
        data.position(info.offset).limit(info.offset + info.size);
        if (muxerStarted) {
            muxer.writeSampleData(track, data, info);
            return;
        }
        // Copy, since the encoder reuses its buffer
        Sample sample = new Sample();
        sample.track = track;
        // put copies the bytes between position and limit; flip makes the copy readable from 0.
        sample.data = ByteBuffer.allocate(info.size).put(data);
        sample.data.flip();
        sample.info = new MediaCodec.BufferInfo();
        // The copy starts at 0, so the offset is 0 while size, time and flags are kept.
        sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(sample);
    }

    /**
     * An encoded sample copied out of the codec to wait until the muxer starts.
     */
    private static final class Sample {
        int track;
        ByteBuffer data;
        MediaCodec.BufferInfo info;
    }
}
