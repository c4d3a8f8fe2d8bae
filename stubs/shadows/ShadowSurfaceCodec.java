// Stand-in for the hardware encoder's input surface, which Robolectric's MediaCodec lacks.
package shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    /** The encoder whose input surface was made last: the frames that EGL presents go to it. */
    static MediaCodec surfaceEncoder;
    /** Frames that decoders have rendered to their output surfaces, and that count when a texture last latched. */
    static int rendered;
    static int latched;

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        surfaceEncoder = codec;
        rendered = latched = 0;
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(codec, new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render) {
            rendered++;
        }
        super.releaseOutputBuffer(index, render);
    }

    static void queue(MediaCodec codec, byte[] data, long presentationTimeUs, int flags) {
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
    }
}
