/*
 * Robolectric tests that drive NatCorder as the host would, with this class as delegate, plus a
 * round trip of LZWEncoder through the JDK GIF reader. record starts a recording, queues frames
 * with handles 100 upward and optional samples, stops, and waits up to 30 s for onVideo. It then
 * checks that each handle came back through onEncode once and in order, and that the file sits in
 * writePath. The GIF test checks frame count, size, delay, palette and the loop extension; the MP4
 * test counts occurrences of the expected 16-bit PCM bytes.
 */
package com.pelmeria.natcorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLES20;

import com.pelmeria.natcorder.gif.LZWEncoder;
import com.pelmeria.natrender.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class NatCorderTest implements NatCorderDelegate {

    /**
     * Copy-on-write because onEncode runs on the render thread while the test thread reads the
     * list.
     */
    private final List<Long> encoded = new CopyOnWriteArrayList<>();
    /**
     * Passes the path from the thread that calls onVideo to the waiting test thread.
     */
    private final LinkedBlockingQueue<String> videos = new LinkedBlockingQueue<>();
    private File writePath;
    private NatCorder natCorder;

    @Override
    public void onEncode (long textureHandle) { encoded.add(textureHandle); }

    @Override
    public void onVideo (String path) { videos.offer(path); }

    @Before
    public void setUp () throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        writePath = Files.createTempDirectory("natcorder").toFile();
        // RenderDispatch takes the EGL context current on the thread that constructs it, here the
        // test thread.
        natCorder = new NatCorder(this, new RenderDispatch(), writePath.getPath());
    }

    // Records frames (and, with a sample rate, the samples) as Unity does; returns the file's path
    private String record (int fileType, int frames, int sampleRate, float[] samples) throws Exception {
        // Cleared so each call compares only its own handles.
        encoded.clear();
        natCorder.startRecording(fileType, 32, 24, 20, 1000000, 1, sampleRate, 2);
        assertTrue(natCorder.isRecording());
        int[] textures = new int[frames];
        GLES20.glGenTextures(frames, textures, 0);
        List<Long> handles = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            natCorder.encodeFrame(textures[i], 100 + i, natCorder.currentTimestamp());
            if (samples != null) natCorder.encodeSamples(samples, natCorder.currentTimestamp());
            handles.add(100L + i);
        }
        natCorder.stopRecording();
        // Checked right after the stop request, before the file is reported.
        assertFalse(natCorder.isRecording());
        String path = videos.poll(30, TimeUnit.SECONDS);
        // List equality checks count and order together: each handle once, in queue order.
        assertEquals(handles, encoded);
        assertEquals(writePath, new File(path).getParentFile());
        return path;
    }

    @Test
    public void recordsLoopingGif () throws Exception {
        String path = record(2, 3, 0, null);
        assertTrue(path.matches(".*/recording_[0-9_]+\\.gif"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            assertEquals(32, reader.getWidth(i));
            assertEquals(24, reader.getHeight(i));
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delays are in hundredths of a second: 5 is 50 ms, one frame at the 20 fps record
            // passes.
            assertEquals("5", control.getAttribute("delayTime"));
        }
        IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
        IIOMetadataNode table = (IIOMetadataNode) stream.getElementsByTagName("GlobalColorTable").item(0);
        assertEquals("256", table.getAttribute("sizeOfGlobalColorTable"));
        // The NETSCAPE2.0 application extension is what makes a GIF loop.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1").contains("NETSCAPE2.0"));
    }

    @Test
    public void lzwCodesDecodeToTheSameIndices () throws Exception {
        int width = 120, height = 100;
        byte[] indices = new byte[width * height];
        // A fixed seed keeps the pixel data the same on every run.
        Random random = new Random(7);
        // Runs and changes, so that the table fills and is reset more than once
        for (int i = 1; i < indices.length; i++)
            indices[i] = random.nextInt(3) == 0 ? indices[i - 1] : (byte) random.nextInt(256);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.write("GIF89a".getBytes("US-ASCII"));
        // Logical screen descriptor: little-endian width and height, then 0xF7 for a global table
        // with 8-bit color and 2^(7+1) = 256 entries, background 0, aspect 0.
        gif.write(new byte[] { (byte) width, 0, (byte) height, 0, (byte) 0xF7, 0, 0 });
        // An all-zero palette, since only the indices are compared.
        gif.write(new byte[256 * 3]);
        // Image descriptor: separator 0x2C, left and top 0, full width and height, no local table.
        gif.write(new byte[] { 0x2C, 0, 0, 0, 0, (byte) width, 0, (byte) height, 0, 0 });
        // Color depth 8 gives minimum code size 8, so the clear code is 256.
        new LZWEncoder(width, height, 8).encode(indices, gif);
        // The trailer byte 0x3B ends the stream.
        gif.write(';');
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif.toByteArray()));
        // For this indexed image the raster holds palette indices, not colors.
        int[] decoded = image.getRaster().getPixels(0, 0, width, height, (int[]) null);
        int[] expected = new int[indices.length];
        // Masked to compare as unsigned 0 to 255.
        for (int i = 0; i < indices.length; i++) expected[i] = indices[i] & 0xff;
        assertArrayEquals(expected, decoded);
    }

    @Test
    public void recordsMp4WithAndWithoutAudio () throws Exception {
        float[] samples = { 0.5f, -0.5f, 0.25f, -0.25f, 0.125f, -0.125f, 1f, -1f };
        ByteBuffer pcm = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.nativeOrder());
        // The same conversion encodeSamples makes; every value already lies in [-1, 1], e.g. 0.5
        // gives 16383.
        for (float sample : samples) pcm.putShort((short) (sample * Short.MAX_VALUE));
        // ISO-8859-1 maps each byte to one char, so byte patterns can be searched as strings.
        String withAudio = new String(pcm.array(), "ISO-8859-1");
        String path = record(1, 3, 44100, samples);
        assertTrue(path.matches(".*/recording_[0-9_]+\\.mp4"));
        String bytes = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        // A split limit of -1 keeps trailing empties, so pieces minus one is the count of matches:
        // one per frame, 3.
        assertEquals(3, bytes.split(Pattern.quote(withAudio), -1).length - 1);
        // No sample rate: video only
        path = record(1, 3, 0, samples);
        bytes = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        assertTrue(bytes.length() > 0);
        assertFalse(bytes.contains(withAudio));
    }
}
