package async

import java.util.concurrent.CompletableFuture

/** The library's future: completable and cancellable. */
open class FutureResult : CompletableFuture<Any?>()
