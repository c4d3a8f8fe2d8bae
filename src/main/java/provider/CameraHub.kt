/*
 * Shared camera-provider state: the attached runtime and context, pending init and shutdown
 * futures, and camera and owner maps. Callers synchronize on lock, as TaggedRunnable does to clear
 * owners. attach stores both references, either of which may be null.
 */
package provider

import android.content.Context

import async.FutureResult

import camera.CameraRuntime

class CameraHub {
    @JvmField val lock = Any()
    @JvmField var runtime: CameraRuntime? = null
    @JvmField var context: Context? = null
    @JvmField var pendingInit: FutureResult? = null
    @JvmField var shutdownFuture: FutureResult? = null
    @JvmField val cameraMap = HashMap<Any, Any>()
    @JvmField val owners = HashMap<Any, Any>()

    fun attach(runtime: CameraRuntime?, context: Context?) {
        this.runtime = runtime
        this.context = context
    }
}
