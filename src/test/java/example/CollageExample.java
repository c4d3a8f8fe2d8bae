package example;

import android.media.MediaFormat;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.collage.CollageComposerTest;

/**
 * The library's example: composes the image file -Dimage over a declared 2 s, 60 fps source clip
 * into -Dout at 640x360 with a 1000 ms cap, and prints what the listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageExample {
    @Test
    public void compose() throws Exception {
        CollageComposerTest.declareSource("source.mp4",
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), 60, 2_000_000L);
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image")));
        System.out.println("listener: " + CollageComposerTest.compose(image, "source.mp4", System.getProperty("out")));
    }
}
