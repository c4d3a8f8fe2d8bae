/*
 * Runs the collage composer under Robolectric against media that exists only in memory.
 * `declareSource` registers pass-through AVC codecs and one extractor track. `compose` runs the
 * composer on a worker thread, joins it, then drains the main looper so the listener callbacks
 * posted there land in a buffer. The tests check the success line, the size and first bytes of the
 * output, and the failure messages for an undecodable image and a source without video.
 */
package app.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import report.ProgressListener;

@RunWith(RobolectricTestRunner.class)
public class CollageComposerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Declares AVC codecs that copy input to output, and a source file with one track of the given type. */
    public static void declareSource(String path, MediaFormat format, int frameRate, long durationUs) {
        // Each codec copies its input buffer to its output unchanged, so the output file holds
        // exactly the bytes that reached the encoder's input.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        // Number of samples in the track: 2 s at 60 fps gives 2,000,000 * 60 / 1,000,000 = 120, so
        // the track holds 7680 bytes.
        int samples = (int) (durationUs * frameRate / 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[samples * 64]);
    }

    /** Runs the composer on a worker thread and returns what reached the listener on the main thread. */
    public static String compose(byte[] image, String source, String output) throws Exception {
        StringBuilder outcome = new StringBuilder();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onSuccess(int width, int height, long durationMs, String path) {
                outcome.append(width).append('x').append(height).append(' ').append(durationMs).append(" ms ").append(path);
            }

            @Override
            public void onFailure(String message) {
                outcome.append(message);
            }
        };
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        // The success assertion expects 640x360 and at most 1000 ms, matching the 640, 360 and
        // 1000 arguments here.
        Thread worker = new Thread(new CollageComposer(new ComposeContext(new Handler(Looper.getMainLooper())),
                image, source, output, transform, 0.8f, 640, 360, 1000, listener));
        worker.start();
        worker.join();
        // Nothing may reach the listener while the worker runs, so results must be posted to the
        // main-looper handler rather than delivered on the worker thread.
        assertEquals("", outcome.toString());
        // Runs the posted callbacks now that the worker has finished.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.toString();
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 8x8 bitmap gives a valid PNG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void composesTrimmedThirtyFpsVideo() throws Exception {
        declareSource("clip.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), 60, 2_000_000L);
        File output = new File(tmp.getRoot(), "out.mp4");

        String outcome = compose(png(), "clip.mp4", output.getPath());

        // The duration may land anywhere from 950 to 1000 ms.
        assertTrue(outcome, outcome.matches("640x360 (9[5-9][0-9]|1000) ms " + output.getPath()));
        // Each encoded frame is one byte in the output: about 30 of the 60 source frames in 1 s.
        assertTrue("samples: " + output.length(), output.length() >= 28 && output.length() <= 32);
        // Each byte counts the decoded frames that the drawn texture had latched: source frames 1, 3, ...
        byte[] samples = Files.readAllBytes(output.toPath());
        assertEquals(1, samples[0]);
        assertEquals(3, samples[1]);
    }

    @Test
    public void reportsInputFailures() throws Exception {
        declareSource("clip.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), 60, 2_000_000L);
        // The frame rate only sizes the track: 1 s at 50 gives 50 samples.
        declareSource("audio.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 50, 1_000_000L);
        String output = new File(tmp.getRoot(), "out.mp4").getPath();

        // Bytes that are not an image must end in a failure before any video work.
        assertEquals("静态层解不开", compose("not an image".getBytes(), "clip.mp4", output));
        assertEquals("源文件里没有视频轨", compose(png(), "audio.m4a", output));
    }
}
