/*
 * Routes the callbacks of several unrelated interfaces to one untyped `delegate`, using the
 * integer `tag` to pick the behaviour. Each method casts `delegate` to the single type it works
 * with. The caller must therefore pair a tag or constructor with a matching delegate, or the cast
 * throws `ClassCastException`. `handleFailure` and `onResult` are the only methods that branch on
 * `tag`; the rest assume the one delegate type they cast to. The secondary constructors fix the
 * tag: 28 for a host component, 21 for an `OutputTarget` and 18 for a suspend block.
 */
package app.capture

import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.StatFs

import androidx.lifecycle.TaggedRunnable

import async.FutureResult

import audio.AudioEventTask
import audio.CodecAudioRenderer

import camera.CameraRuntime
import camera.CaptureControl
import camera.InitStates
import camera.PlaneView
import camera.ProcessorHandle
import camera.SessionHandle

import checks.Guard

import com.bumptech.glide.FutureAdapter
import com.bumptech.glide.Threads

import config.ComponentConfig

import dispatch.MessageDispatcher

import drm.CryptoSettings
import drm.SessionConfig
import drm.SessionError
import drm.SessionEvents
import drm.SessionReference

import errors.UncheckedInterruption

import futures.CompletedFuture
import futures.CompletionCallback

import guards.GuardedSink

import handoff.LatchedRunnable

import host.HostComponent

import jobs.DeferredTask

import logging.CameraLog

import media.UriRange

import mediacore.MediaConstants
import mediacore.TrackFormat

import messaging.ChannelMessenger
import messaging.IncomingMessageHandler
import messaging.QueueSettings
import messaging.ReplyListener

import pipeline.PipelineRequest
import pipeline.PipelineStage

import playback.PlaybackLog

import provider.CameraHub

import registry.ProviderEntry

import resolvers.TaggedResolver

import segments.SegmentTable

import setup.SessionBuilder

import streams.AsyncSink
import streams.AsyncSource

import targets.TrackedTarget

import tracking.TrackerListener

import util.CollectionUtils

import video.EncoderSession
import video.OutputTarget
import video.VideoRecorder

import work.WorkQueue

import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashMap
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext

class TaggedDelegate(
    @JvmField val tag: Int,
    @JvmField var delegate: Any?
) : CompletionCallback<Any?>, PlaneView, TrackerListener, AsyncSource<Any?>, SegmentTable, ChannelMessenger {

    // Tag 25 holds a plain object, any other tag a weakly keyed set.
    constructor(tag: Int) : this(
        tag,
        if (tag != 25) {
            // The weakly keyed set lets entries disappear once nothing else references them, so no
            // explicit removal is needed; `dispatchClose` later reads this set.
            Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
        } else {
            Any()
        }
    )

    /**
     * `flag` is not read and the delegate starts as null, so only the nullable casts, such as
     * `getConfig` and `getTrack`, can run against this instance.
     */
    constructor(tag: Int, flag: Boolean) : this(tag, null)

    /**
     * Only the component is kept; `config` is not stored.
     */
    constructor(component: HostComponent?, config: ComponentConfig?) : this(28, component)

    constructor(output: OutputTarget) : this(21, output)

    constructor(block: suspend AsyncSink<Any?>.() -> Unit) : this(18, block)

    fun getConfig(): SessionError? {
        return delegate as SessionError?
    }

    fun getState(format: TrackFormat): SessionReference {
        return SessionReference.EMPTY
    }

    fun onStateChanged(events: SessionEvents?) {}

    fun onUpdate(events: SessionEvents?) {}

    fun getDefaultValue(): Int {
        return 1
    }

    fun getUuid(): UUID {
        return MediaConstants.NIL_UUID
    }

    fun getOutput(): CryptoSettings? {
        return null
    }

    override fun getScale(l1: Long): Long {
        return 1
    }

    override fun getRate(l1: Long, l2: Long): Long {
        return 1
    }

    override fun getDuration(l1: Long, l2: Long): Long {
        return 0
    }

    override fun getStartOffset(l1: Long): Long {
        return 0
    }

    override fun getFrameCount(l1: Long, l2: Long): Long {
        return 0
    }

    override fun getTrack(l1: Long): UriRange? {
        return delegate as UriRange?
    }

    override fun getUnsetTimestamp(l1: Long, l2: Long): Long {
        return -9223372036854775807
    }

    /**
     * Needs the set from the tag-only constructor; every element must be a `TrackedTarget` or the
     * cast inside the loop throws.
     */
    override fun dispatchClose() {
        val listeners = delegate as Set<*>
        CollectionUtils.snapshot(listeners).forEach { listener ->
            (listener as TrackedTarget).notifyClose()
        }
    }

    override fun isReady(): Boolean {
        return true
    }

    /**
     * These three plane getters require the delegate to be an `Image.Plane` and read its fields on
     * each call.
     */
    override fun getBuffer2(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    override fun getRowStride2(): Int {
        return (delegate as Image.Plane).rowStride
    }

    override fun getPixelStride2(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    /**
     * Takes the parent directory of the output file and asks `StatFs` for its free bytes. A
     * `RuntimeException` is logged and turned into `Long.MAX_VALUE`; for example, a file with no
     * parent makes `!!` throw and the method returns the maximum. The `AssertionError` for a wrong
     * delegate is an `Error`, so it is not caught here.
     */
    fun getAvailableBytes2(): Long {
        val output = delegate
        return try {
            if (output !is OutputTarget) {
                throw AssertionError("Unknown OutputOptions: $output")
            }
            val parentFile = output.fileOptions.file.parentFile!!
            val path = parentFile.path
            StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            CameraLog.warn("OutputStorageImpl", "Fail to access the available bytes.", e)
            Long.MAX_VALUE
        }
    }

    override fun getDelay(): Long {
        return 0
    }

    override fun adjustPosition(l1: Long, l2: Long): Long {
        return l2
    }

    /**
     * The event is posted only when the dispatcher has a handler; with a null handler the error is
     * logged and nothing is dispatched.
     */
    fun onAudioSinkError(error: Exception?) {
        PlaybackLog.error("MediaCodecAudioRenderer", "Audio sink error", error)
        val dispatcher = (delegate as CodecAudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        handler?.post(AudioEventTask(dispatcher, error, 8))
    }

    override fun handleFailure(error: Throwable?) {
        when (tag) {
            // Tag 4 first runs `TaggedRunnable(6, hub)` on the main thread and waits for it, then
            // shuts down the hub's runtime, and finally clears the hub's own state.
            4 -> {
                val hub = delegate as CameraHub
                val runnable = TaggedRunnable(6, hub)
                if (Threads.isMainThread()) {
                    runnable.run()
                } else {
                    // Off the main thread, the runnable is wrapped with a latch and posted. The
                    // result of `post` goes to `Guard.check`, a wait of more than 30 000 ms throws
                    // `IllegalStateException`, and an interrupt is rethrown as
                    // `UncheckedInterruption`.
                    val countDownLatch = CountDownLatch(1)
                    val post = Handler(Looper.getMainLooper()).post(LatchedRunnable(27, runnable, countDownLatch))
                    try {
                        Guard.check("Unable to post to main thread", post)
                        if (!countDownLatch.await(30000, TimeUnit.MILLISECONDS)) {
                            throw IllegalStateException("Timeout to wait main thread execution")
                        }
                    } catch (e: InterruptedException) {
                        throw UncheckedInterruption(e)
                    }
                }
                val runtime = hub.runtime
                val shutdownFuture: FutureResult = if (runtime != null) {
                    // Drop every registry entry that belongs to this hub.
                    runtime.registry.entries.removeAll { (it as ProviderEntry).owner == hub }
                    // Under `initLock`, pending callbacks with the retry token are removed before
                    // the state is checked. Ordinal 0 becomes state 5 with an already completed
                    // future, and 1 throws. Ordinals 2 and 3 become 5, cancel the init future and
                    // build a new shutdown future. Any other state returns the stored
                    // `shutdownFuture`, so repeated calls share one future.
                    synchronized(runtime.initLock) {
                        runtime.schedulerHandler.removeCallbacksAndMessages("retry_token")
                        when (InitStates.ordinalOf(runtime.initState)) {
                            0 -> {
                                runtime.initState = 5
                                CompletedFuture.EMPTY
                            }
                            1 -> throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                            2, 3 -> {
                                runtime.initState = 5
                                CameraRuntime.cancelQuietly(runtime.initFuture)
                                runtime.shutdownFuture = FutureAdapter.getFuture(TaggedResolver(17, runtime))
                                runtime.shutdownFuture
                            }
                            else -> runtime.shutdownFuture
                        }
                    }
                } else {
                    CompletedFuture.EMPTY
                }
                // The hub fields are reset under `hub.lock`, and `attach(null, null)` runs only
                // after that lock is released.
                synchronized(hub.lock) {
                    hub.pendingInit = null
                    hub.shutdownFuture = shutdownFuture
                    hub.cameraMap.clear()
                    hub.owners.clear()
                }
                hub.attach(null, null)
            }
            // Tag 10 ignores failures; on success, `onResult` runs the task.
            10 -> {}
            7 -> (delegate as SessionHandle).close()
            8 -> (delegate as ProcessorHandle).close()
            11 -> {
                val recorder = delegate as VideoRecorder
                Guard.check("In-progress recording shouldn't be null", recorder.inProgressRecording != null)
                CameraLog.debug("Recorder", "Encodings end with error: $error")
                // The finish code depends on whether a writer exists: with `activeWriter == null`
                // it is 8, otherwise 6, and the error is passed along with it.
                recorder.finalizeRecording(
                    if (recorder.activeWriter == null) {
                        8
                    } else {
                        6
                    }, error
                )
            }
            else -> {
                CameraLog.warn("VideoEncoderSession", "VideoEncoder configuration failed.", error)
                (delegate as EncoderSession).abort()
            }
        }
    }

    /**
     * Tags 4, 7 and 8 return explicitly, and any tag not listed also does nothing on success.
     */
    override fun onResult(result: Any?) {
        when (tag) {
            4 -> return
            7 -> return
            8 -> return
            10 -> (delegate as DeferredTask).run()
            11 -> {
                CameraLog.debug("Recorder", "Encodings end successfully.")
                val recorder = delegate as VideoRecorder
                // On success the recording is finished with the error and cause stored by the
                // recorder, not with `result`.
                recorder.finalizeRecording(recorder.stopError, recorder.stopErrorCause)
            }
        }
    }

    /**
     * The sink is wrapped with the calling coroutine's context and passed as the receiver of the
     * stored block. The `finally` releases the wrapper even when the block throws or is cancelled.
     */
    override suspend fun emitAndAwait(sink: AsyncSink<Any?>) {
        val guarded = GuardedSink(sink, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            val block = delegate as suspend AsyncSink<Any?>.() -> Unit
            block.invoke(guarded)
        } finally {
            guarded.release()
        }
    }

    /**
     * The messenger methods all forward to the `MessageDispatcher` delegate; the variants without
     * a reply or queue pass null in its place.
     */
    override fun sendBuffer(channel: String?, message: ByteBuffer?) {
        (delegate as MessageDispatcher).send(channel, message, null)
    }

    override fun writeBuffer(channel: String?, message: ByteBuffer?, reply: ReplyListener?) {
        (delegate as MessageDispatcher).send(channel, message, reply)
    }

    override fun request(channel: String?, handler: IncomingMessageHandler?) {
        (delegate as MessageDispatcher).setHandler(channel, handler, null)
    }

    override fun requestWithCallback(channel: String?, handler: IncomingMessageHandler?, queue: WorkQueue?) {
        (delegate as MessageDispatcher).setHandler(channel, handler, queue)
    }

    override fun loadResource(options: QueueSettings?): WorkQueue? {
        return (delegate as MessageDispatcher).createTaskQueue(options)
    }

    /**
     * Under the `lockedMode` lock, the stored mode is read and cleared in one step. If it was null
     * nothing happens, and if it equals the current mode the method returns without applying.
     * Otherwise `applyMode` runs; for example, stored A with current B applies, while stored A
     * with current A does not.
     */
    fun stopSession() {
        val capture = delegate as CaptureControl
        synchronized(capture.lockedMode) {
            val sessionId = capture.lockedMode.getAndSet(null)
            if (sessionId != null) {
                if (sessionId == capture.getMode()) {
                    return
                }
                capture.applyMode()
            }
        }
    }

    /**
     * Retained requests stay registered. Other requests are removed from `pendingRequests` while
     * holding that collection's lock, so the removal does not overlap other code that locks on it.
     */
    fun removeListener(request: PipelineRequest) {
        if (!request.retained) {
            val registry = delegate as RequestRegistry
            synchronized(registry.pendingRequests) {
                registry.pendingRequests.remove(request)
            }
        }
    }

    companion object {
        @JvmStatic
        fun createSessionConfig(builder: SessionBuilder): SessionConfig {
            PipelineStage(9)
            HashMap<Any, Any>()
            throw NullPointerException()
        }
    }
}
