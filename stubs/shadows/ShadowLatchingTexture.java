// Stand-in for the decoder's output texture: updateTexImage latches the newest frame rendered to it.
package shadows;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceTexture.class)
public class ShadowLatchingTexture {
    @Implementation
    protected void updateTexImage() {
        ShadowSurfaceCodec.latched = ShadowSurfaceCodec.rendered;
    }
}
