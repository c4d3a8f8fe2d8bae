package app.collage;

import android.media.MediaCodec;

final class GlUtil {
    private GlUtil() {
    }

    /** Stops, then releases the codec; each step swallows its own error. */
    static void releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Throwable ignored) {
        }
        try {
            codec.release();
        } catch (Throwable ignored) {
        }
    }
}
