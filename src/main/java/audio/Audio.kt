package audio

import android.os.Handler

fun interface AudioEventListener {
    fun onAudioSinkError(error: Exception?)
}

/** Holds the handler that events are posted to, and the caller's listener. */
class AudioEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: AudioEventListener)

class CodecAudioRenderer(@JvmField val eventDispatcher: AudioEventDispatcher)

/** Event 8: hands the audio sink error to the dispatcher's listener. */
class AudioEventTask(@JvmField val dispatcher: AudioEventDispatcher, @JvmField val error: Exception?, @JvmField val tag: Int) : Runnable {
    override fun run() {
        dispatcher.listener.onAudioSinkError(error)
    }
}
