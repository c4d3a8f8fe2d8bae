package guards

import streams.AsyncSink

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Forwards emit to sink while it is in the collecting context and not released. */
class GuardedSink<T>(private val sink: AsyncSink<T>, private val context: CoroutineContext) : AsyncSink<T> {
    @Volatile
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Emit after the source finished" }
        check(coroutineContext == context) { "Emit from another coroutine context" }
        sink.emit(value)
    }

    fun release() {
        released = true
    }
}
