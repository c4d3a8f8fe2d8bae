package app.collage;

import android.os.Handler;

/** Holds the Handler that results are delivered through. */
public final class ComposeContext {
    public final Handler handler;

    public ComposeContext(Handler handler) {
        this.handler = handler;
    }
}
