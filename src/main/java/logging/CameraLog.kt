/*
 * Static wrappers passing tag, message and throwable straight to android.util.Log at warn and
 * debug level.
 */
package logging

import android.util.Log

object CameraLog {
    @JvmStatic
    fun warn(tag: String, message: String, e: Throwable?) {
        Log.w(tag, message, e)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
