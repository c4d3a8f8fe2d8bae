/*
 * Suspend-based push streams: a source emits values into the sink it is given.
 */
package streams

fun interface AsyncSink<T> {
    suspend fun emit(value: T)
}

interface AsyncSource<T> {
    suspend fun emitAndAwait(sink: AsyncSink<T>)
}
