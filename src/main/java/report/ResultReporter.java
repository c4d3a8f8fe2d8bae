package report;

import app.collage.ComposeContext;

/** Delivers the outcome to the listener through the context's Handler, on the caller's thread. */
public final class ResultReporter {
    public final int tag;
    public final ComposeContext ctx;
    public final ProgressListener listener;

    public ResultReporter(int tag, ComposeContext ctx, ProgressListener listener) {
        this.tag = tag;
        this.ctx = ctx;
        this.listener = listener;
    }

    public void fail(String message) {
        ctx.handler.post(() -> listener.onFailure(message));
    }

    public void succeed(int width, int height, long durationMs, String path) {
        ctx.handler.post(() -> listener.onSuccess(width, height, durationMs, path));
    }
}
