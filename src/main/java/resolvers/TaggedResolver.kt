package resolvers

import async.FutureResult

import camera.CameraRuntime

/** Tag 17: stops the runtime's scheduler thread, then completes the future. */
class TaggedResolver(@JvmField val tag: Int, @JvmField val target: Any?) {
    fun attach(future: FutureResult) {
        val runtime = target as CameraRuntime
        runtime.schedulerHandler.looper.quitSafely()
        future.complete(null)
    }
}
