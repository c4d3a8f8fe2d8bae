package futures

import async.FutureResult

interface CompletionCallback<T> {
    fun onResult(result: T)

    fun handleFailure(error: Throwable?)
}

/** A future that is done from the start. */
class CompletedFuture(value: Any?) : FutureResult() {
    init {
        complete(value)
    }

    companion object {
        @JvmField
        val EMPTY = CompletedFuture(null)
    }
}
