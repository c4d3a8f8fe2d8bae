package report;

/** The caller's outcome listener: one call for success, one for failure. */
public interface ProgressListener {
    void onSuccess(int width, int height, long durationMs, String path);

    void onFailure(String message);
}
