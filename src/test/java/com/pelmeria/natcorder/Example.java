/*
 * Drives NatCorder as the host would, with itself as delegate: it makes a RenderDispatch on the
 * test thread, then records a GIF and then an MP4 with a 440 Hz stereo tone, each five frames
 * about 33 ms apart. It prints each callback and each finished file's size. record blocks on the
 * videos queue until onVideo gives the path, so the second recording starts only after the first
 * ends.
 */
package com.pelmeria.natcorder;

import android.app.Activity;
import android.opengl.GLES20;

import com.pelmeria.natrender.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays Unity's part: records a GIF, then an MP4 with stereo audio, under target/example.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements NatCorderDelegate {

    private final LinkedBlockingQueue<String> videos = new LinkedBlockingQueue<>();

    @Override
    public void onEncode (long textureHandle) {
        System.out.println("onEncode: " + textureHandle);
    }

    @Override
    public void onVideo (String path) {
        System.out.println("onVideo: " + path);
        // Wakes the record call waiting on take.
        videos.add(path);
    }

    @Test
    public void run () throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        File writePath = new File("target/example");
        writePath.mkdirs();
        // Unity makes the dispatcher on its render thread
        NatCorder natCorder = new NatCorder(this, new RenderDispatch(), writePath.getAbsolutePath());
        // File type 2 gives a GIF, as NatCorderTest shows; sample rate 0 means no audio.
        record(natCorder, 2, 0);
        record(natCorder, 1, 44100);
    }

    private void record (NatCorder natCorder, int fileType, int sampleRate) throws InterruptedException {
        natCorder.startRecording(fileType, 64, 48, 30, 2000000, 2, sampleRate, 2);
        int[] textures = new int[5];
        GLES20.glGenTextures(textures.length, textures, 0);
        // 44100 / 30 = 1470 sample frames, interleaved left and right, so 2940 floats.
        float[] samples = new float[2 * 1470];                          // 1/30 s of stereo at 44.1 kHz
        for (int i = 0; i < textures.length; i++) {
            natCorder.encodeFrame(textures[i], 1000 + i, natCorder.currentTimestamp());
            if (sampleRate > 0) {
                for (int j = 0; j < samples.length; j++)
                    samples[j] = (float) Math.sin(2 * Math.PI * 440 * (i * 1470 + j / 2) / sampleRate);
                natCorder.encodeSamples(samples, natCorder.currentTimestamp());
            }
            Thread.sleep(33);
        }
        natCorder.stopRecording();
        // Blocks until onVideo reports the finished file.
        String path = videos.take();
        System.out.println(path + ": " + new File(path).length() + " bytes");
    }
}
