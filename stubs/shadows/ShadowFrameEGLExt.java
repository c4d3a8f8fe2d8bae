// Stand-in for the GPU's hand-off to the hardware encoder: each presented frame becomes one
// small input buffer of the encoder whose input surface was made last, holding the number of
// decoded frames that the video texture had latched.
package shadows;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowFrameEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
        ShadowSurfaceCodec.queue(ShadowSurfaceCodec.surfaceEncoder, new byte[]{(byte) ShadowSurfaceCodec.latched}, nanoseconds / 1000, 0);
        return true;
    }
}
