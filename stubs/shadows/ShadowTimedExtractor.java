// Stand-in for the media extractor's sample clock, which Robolectric leaves at 0: the sample
// time follows from the sample index and the selected track's frame rate.
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class ShadowTimedExtractor extends ShadowMediaExtractor {
    private long sampleIndex;

    @Implementation
    @Override
    protected boolean advance() {
        sampleIndex++;
        return super.advance();
    }

    @Implementation
    protected long getSampleTime() {
        int frameRate = getTrackFormat(getSampleTrackIndex()).getInteger(MediaFormat.KEY_FRAME_RATE);
        return sampleIndex * 1_000_000L / frameRate;
    }
}
