/*
 * Camera runtime state: a provider registry, an init lock, a scheduler Handler on its own started
 * thread, the stored init state, and the init and shutdown futures. Shutdown starts as the shared,
 * already-completed EMPTY future. CaptureControl copies selectedMode into cameraMode through
 * applyMode.
 */
package camera

import android.os.Handler
import android.os.HandlerThread

import async.FutureResult

import futures.CompletedFuture

import registry.ProviderRegistry

import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

class CameraRuntime {
    @JvmField val registry = ProviderRegistry()
    @JvmField val initLock = Any()
    /**
     * The thread starts at construction, so each runtime owns a live looper thread until that
     * looper quits.
     */
    @JvmField val schedulerHandler = Handler(HandlerThread("CameraScheduler").apply { start() }.looper)
    @JvmField var initState = 1
    @JvmField var initFuture: FutureResult? = null
    @JvmField var shutdownFuture: FutureResult = CompletedFuture.EMPTY

    companion object {
        @JvmStatic
        fun cancelQuietly(future: FutureResult?) {
            future?.cancel(true)
        }
    }
}

/** States are stored as ordinal + 1: 1 uninitialized, 2 initializing, 3 init error, 4 initialized, 5 shut down. */
object InitStates {
    @JvmStatic
    fun ordinalOf(state: Int): Int {
        // For example, stored state 4 (initialized) gives ordinal 3.
        return state - 1
    }
}

class CaptureControl(@JvmField var selectedMode: Int) {
    @JvmField val lockedMode = AtomicReference<Int?>()
    /** The mode the camera uses. */
    @JvmField var cameraMode = selectedMode

    fun getMode(): Int {
        return selectedMode
    }

    /**
     * getMode returns selectedMode, so this makes cameraMode equal selectedMode.
     */
    fun applyMode() {
        cameraMode = getMode()
    }
}

interface PlaneView {
    fun getBuffer2(): ByteBuffer

    fun getRowStride2(): Int

    fun getPixelStride2(): Int
}

class SessionHandle : Closeable {
    @JvmField var closed = false

    override fun close() {
        closed = true
    }
}

class ProcessorHandle : Closeable {
    @JvmField var closed = false

    override fun close() {
        closed = true
    }
}
