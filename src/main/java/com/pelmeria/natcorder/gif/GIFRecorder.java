/*
 * Records GIFs by rendering textures into a RenderScript surface and dithering each delivered
 * buffer into a GIFEncoder. setVideoFormat must run before startRecording, which creates the
 * output file, the encoder and an RGBA IO-input allocation. It also starts a GL render context on
 * the dispatcher, drawing into that allocation's Surface. encodeFrame queues frames and onRender
 * blits them. Each swapped buffer arrives in onBufferAvailable, which passes it to the encoder.
 * stopRecording queues an end marker that stops the renderer, and onStop then finishes the file
 * and reports its path.
 */
package com.pelmeria.natcorder.gif;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcorder.Frame;
import com.pelmeria.natcorder.INatCorder;
import com.pelmeria.natcorder.NatCorder;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;
import com.pelmeria.natrender.RenderContextDelegate;
import com.pelmeria.natrender.RenderTrigger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * GIF recorder
 */
public class GIFRecorder implements INatCorder, RenderContextDelegate, Allocation.OnBufferAvailableListener {

    /**
     * Sentinel texture ID; a frame carrying it makes onRender stop the render context instead of
     * blitting.
     */
    private static final int ENCODER_EOS = -1;
    /**
     * Shared RenderScript context created once at class load from the Unity activity; GIFEncoder
     * also builds its script and allocations on it.
     */
    public final static RenderScript rs = RenderScript.create(UnityPlayer.currentActivity);

    private File outputFile;
    private int width, height, framerate;
    private GLBlitEncoder blitEncoder;
    private GLRenderContext videoRenderer;
    private GIFEncoder encoder;
    private final RenderTrigger frameTrigger = new RenderTrigger();
    private final ArrayList<Frame> frameQueue = new ArrayList<>();
    private final Object frameFence = new Object();
    /**
     * Set by stopRecording so isRecording turns false at once, while the end marker may still be
     * queued.
     */
    private boolean stopping;
    private Allocation rgbaAllocation;


    @Override
    public boolean isRecording () {
        return encoder != null && !stopping;
    }

    @Override
    public void startRecording() {
        // Create output file
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date());
        outputFile = new File(NatCorder.writePath, "recording_" + timestamp + ".gif");
        // Create encoder
        try {
            encoder = new GIFEncoder(width, height, framerate, new FileOutputStream(outputFile));
        } catch (IOException ex) {
            Log.e("Unity", "NatCorder Error: Failed to create GIF encoder with error: " + ex.getLocalizedMessage());
            // On failure the allocation and render context are never created, so no frames are
            // encoded.
            return;
        }
        // Create RGBA input allocation
        Type.Builder rgbaDescriptor = new Type.Builder(rs, Element.U8_4 (rs)).setX (width).setY (height);
        // USAGE_IO_INPUT lets the allocation receive buffers from its Surface; USAGE_SCRIPT lets
        // the dither kernel read it.
        rgbaAllocation = Allocation.createTyped(rs, rgbaDescriptor.create(),
                                Allocation.MipmapControl.MIPMAP_NONE,
                                Allocation.USAGE_IO_INPUT |
                                Allocation.USAGE_SCRIPT);
        rgbaAllocation.setOnBufferAvailableListener(this);
        final GIFRecorder self = this;
        // The render context is built and started on the dispatcher, with rgbaAllocation's Surface
        // as its target.
        NatCorder.dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                videoRenderer = new GLRenderContext(NatCorder.dispatcher.getContext(), rgbaAllocation.getSurface(), frameTrigger, false);
                videoRenderer.start(self);
            }
        });
        Log.d("Unity", "NatCorder: GIF recorder started recording");
    }

    @Override
    public void stopRecording() {
        // The end marker goes through the same FIFO queue, so frames queued before it are still
        // blitted before the renderer stops.
        encodeFrame(new Frame(ENCODER_EOS, 0, 0));
        stopping = true;
    }

    @Override
    public void setVideoFormat(int width, int height, int framerate, int bitRate, int keyframeInterval) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void setAudioFormat(int sampleRate, int channelCount) {
        // No-op
    }

    @Override
    public void encodeFrame(Frame frame) {
        // frameFence guards the queue shared with onRender; trigger asks the render context to run
        // onRender.
        synchronized (frameFence) { frameQueue.add(frame); }
        frameTrigger.trigger();
    }

    @Override
    public void encodeSamples(float[] sampleBuffer, long timestamp) {
        // No-op
    }

    @Override
    public void onStart() {
        blitEncoder = GLBlitEncoder.blitEncoder();
    }

    @Override
    public void onRender() {
        // Drains all queued frames in order on each render pass, returning when the queue is
        // empty.
        while (true) {
            Frame frame;
            synchronized (frameFence) {
                if (frameQueue.size() == 0) return;
                frame = frameQueue.get(0);
                frameQueue.remove(0);
            }
            if (frame.textureID == ENCODER_EOS) {
                videoRenderer.stop();
                return;
            }
            blitEncoder.blit((int) frame.textureID);
            // Posts the blitted image to rgbaAllocation's Surface, which leads to
            // onBufferAvailable.
            videoRenderer.swapBuffers();
            // Tells the delegate this texture handle has been consumed.
            NatCorder.delegate.onEncode(frame.textureHandle);
        }
    }

    @Override
    public void onStop() {
        // Runs after videoRenderer.stop(); encoder.finish blocks until all queued frames are
        // written and the file is closed, and only then is the path reported.
        blitEncoder.release();
        encoder.finish();
        encoder = null;
        Log.d("Unity", "NatCorder: Released GIF recorder");
        NatCorder.delegate.onVideo(outputFile.getAbsolutePath());
    }

    /**
     * ioReceive latches the newest buffer into the allocation; once onStop has cleared encoder,
     * late buffers are destroyed instead of encoded.
     */
    @Override
    public void onBufferAvailable(Allocation allocation) {
        // Retrieve frame
        allocation.ioReceive();
        // Dither frame and encode
        if (encoder == null)    allocation.destroy();
        else                    encoder.addFrame(allocation);
    }
}
