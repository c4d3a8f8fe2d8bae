/*
 * Static wrapper passing tag, message and throwable to android.util.Log at error level.
 */
package playback

import android.util.Log

object PlaybackLog {
    @JvmStatic
    fun error(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }
}
