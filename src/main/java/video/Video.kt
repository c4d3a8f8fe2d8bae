/*
 * Recording state holders: an encoder session that only marks an abort, an output target wrapping
 * its file in FileOptions, and a recorder. finalizeRecording clears the recorder's in-progress
 * recording and stores the stop error and its cause.
 */
package video

import java.io.File

class EncoderSession {
    @JvmField var aborted = false

    fun abort() {
        aborted = true
    }
}

class FileOptions(@JvmField val file: File)

class OutputTarget(file: File) {
    @JvmField val fileOptions = FileOptions(file)
}

class VideoRecorder {
    @JvmField var inProgressRecording: Any? = null
    @JvmField var activeWriter: Any? = null
    /**
     * Starts at 0 until finalizeRecording stores a code.
     */
    @JvmField var stopError = 0
    @JvmField var stopErrorCause: Throwable? = null

    /** Ends the in-progress recording and keeps the error and its cause. */
    fun finalizeRecording(error: Int, cause: Throwable?) {
        inProgressRecording = null
        stopError = error
        stopErrorCause = cause
    }
}
