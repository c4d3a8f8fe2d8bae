/*
 * Robolectric tests that pin down how TaggedDelegate behaves per tag and target. They cover camera
 * shutdown by init state and calling thread, closing handles on failure, recording error codes,
 * plane accessors, and free bytes of an output folder. They also cover lock-driven mode reapply
 * and retained requests. Each test builds plain objects, calls the delegate, and checks the fields
 * those objects expose.
 */
package app.capture

import android.media.Image
import android.os.Looper
import async.FutureResult
import camera.CameraRuntime
import camera.CaptureControl
import camera.ProcessorHandle
import camera.SessionHandle
import futures.CompletedFuture
import jobs.DeferredTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import pipeline.PipelineRequest
import provider.CameraHub
import registry.ProviderEntry
import video.EncoderSession
import video.OutputTarget
import video.VideoRecorder
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CameraRolesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The hub holds one owner, one camera and a pending init future, so shutdown tests can see all
     * three cleared.
     */
    private fun hubOn(runtime: CameraRuntime?) = CameraHub().apply {
        attach(runtime, null)
        owners["owner"] = "use cases"
        cameraMap["camera"] = "info"
        pendingInit = FutureResult()
    }

    /**
     * An initialized runtime (4) shut down on the main thread must cancel its init future and move
     * to state 5. It must publish a new shutdown future shared by hub and runtime, stop the
     * scheduler thread, and clear the hub.
     */
    @Test
    fun shutdownOnMainThreadStopsInitializedRuntime() {
        val initFuture = FutureResult()
        val runtime = CameraRuntime().apply { initState = 4; this.initFuture = initFuture }
        val hub = hubOn(runtime)
        // An entry owned by another hub must remain, so registry removal goes by owner instead of
        // clearing the list.
        val otherEntry = ProviderEntry(CameraHub())
        runtime.registry.entries.addAll(listOf(ProviderEntry(hub), otherEntry))

        TaggedDelegate(4, hub).handleFailure(null)

        assertTrue(initFuture.isCancelled)
        assertEquals(5, runtime.initState)
        val shutdown = hub.shutdownFuture!!
        assertNotSame(CompletedFuture.EMPTY, shutdown)
        assertSame(runtime.shutdownFuture, shutdown)
        // The future is awaited up to 5 seconds before the thread checks, so a hang fails with a
        // timeout.
        shutdown.get(5, TimeUnit.SECONDS)
        // A looper thread ends only after its looper quits, so a dead thread after the join shows
        // the scheduler was stopped.
        val scheduler = runtime.schedulerHandler.looper.thread
        scheduler.join(5000)
        assertFalse(scheduler.isAlive)
        assertEquals(listOf(otherEntry), runtime.registry.entries)
        assertNull(hub.pendingInit)
        assertTrue(hub.owners.isEmpty() && hub.cameraMap.isEmpty())
        assertNull(hub.runtime)
    }

    /**
     * With no runtime, a shutdown on a worker thread must post the owner unbind to the main looper
     * and block until it runs.
     */
    @Test
    fun shutdownFromWorkerWaitsForUnbindOnMainThread() {
        val hub = hubOn(null)
        val worker = thread { TaggedDelegate(4, hub).handleFailure(null) }
        val mainLooper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 5000
        // This polls until work appears on the main looper, giving up after 5 seconds.
        while (mainLooper.isIdle && System.currentTimeMillis() < deadline) {
            Thread.sleep(1)
        }
        // The worker waits for the main thread to run the unbind.
        assertTrue(worker.isAlive)
        // Running the posted work releases the worker. shutdownFuture stays EMPTY because there is
        // no runtime to stop.
        mainLooper.idle()
        worker.join(5000)
        assertFalse(worker.isAlive)
        assertSame(CompletedFuture.EMPTY, hub.shutdownFuture)
        assertTrue(hub.owners.isEmpty())
    }

    @Test
    fun shutdownByRuntimeState() {
        fun shutdown(runtime: CameraRuntime): FutureResult? {
            val hub = hubOn(runtime)
            TaggedDelegate(4, hub).handleFailure(null)
            return hub.shutdownFuture
        }
        // An uninitialized runtime (1) goes straight to shut down (5) and yields EMPTY.
        val uninitialized = CameraRuntime()
        assertSame(CompletedFuture.EMPTY, shutdown(uninitialized))
        assertEquals(5, uninitialized.initState)

        // A runtime still initializing (2) must be refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { shutdown(CameraRuntime().apply { initState = 2 }) }

        // An already shut-down runtime (5) returns its existing future instead of a new one.
        val existing = FutureResult()
        assertSame(existing, shutdown(CameraRuntime().apply { initState = 5; shutdownFuture = existing }))
    }

    /**
     * On success, tags 7 and 8 leave their handles open, and they close them only on failure. Tag
     * 10 runs a DeferredTask on success, and tag 2 aborts an encoder on failure.
     */
    @Test
    fun callbacksByTag() {
        val failure = IllegalStateException("failed")
        val session = SessionHandle()
        val processor = ProcessorHandle()
        TaggedDelegate(7, session).onResult(null)
        TaggedDelegate(8, processor).onResult(null)
        assertFalse(session.closed || processor.closed)
        TaggedDelegate(7, session).handleFailure(failure)
        TaggedDelegate(8, processor).handleFailure(failure)
        assertTrue(session.closed && processor.closed)

        var ran = false
        TaggedDelegate(10, DeferredTask { ran = true }).onResult(null)
        assertTrue(ran)

        val encoder = EncoderSession()
        TaggedDelegate(2, encoder).handleFailure(failure)
        assertTrue(encoder.aborted)
    }

    @Test
    fun recordingFinalizesWithWriterStateOrStopError() {
        val earlier = IllegalStateException("stopped")
        val failure = IllegalStateException("failed")
        // Each recorder starts with stop error 2, caused by earlier, and a recording in progress.
        fun finalized(writer: Any?, onSuccess: Boolean) = VideoRecorder().apply {
            inProgressRecording = Any()
            activeWriter = writer
            stopError = 2
            stopErrorCause = earlier
            if (onSuccess) TaggedDelegate(11, this).onResult(null) else TaggedDelegate(11, this).handleFailure(failure)
            // Every path must clear the in-progress recording.
            assertNull(inProgressRecording)
        }
        // On failure with no writer, the code becomes 8 and the cause becomes the new failure;
        // with a writer it becomes 6.
        val withoutWriter = finalized(null, false)
        assertEquals(8, withoutWriter.stopError)
        assertSame(failure, withoutWriter.stopErrorCause)
        assertEquals(6, finalized(Any(), false).stopError)
        // On success, the earlier code 2 and its cause stay unchanged.
        val succeeded = finalized(null, true)
        assertEquals(2, succeeded.stopError)
        assertSame(earlier, succeeded.stopErrorCause)

        // Failure with no recording in progress must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaggedDelegate(11, VideoRecorder()).handleFailure(failure) }
    }

    /**
     * Tag 0 over an Image.Plane must forward the same buffer, row stride 4 and pixel stride 2.
     */
    @Test
    fun planeView() {
        val buffer = ByteBuffer.allocate(8)
        val plane = object : Image.Plane() {
            override fun getRowStride() = 4
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }
        val view = TaggedDelegate(0, plane)
        assertSame(buffer, view.getBuffer2())
        assertEquals(4, view.getRowStride2())
        assertEquals(2, view.getPixelStride2())
    }

    @Test
    fun availableBytesOfOutputFolder() {
        val folder = tmp.newFolder()
        // The stats are 100 total, 20 free and 10 available blocks, so the expected answer is 10
        // blocks times the shadow block size, read from the file's folder.
        ShadowStatFs.registerStats(folder, 100, 20, 10)
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, TaggedDelegate(OutputTarget(File(folder, "clip.mp4"))).getAvailableBytes2())
        // A bare file name has no parent folder, and the expected answer is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, TaggedDelegate(OutputTarget(File("clip.mp4"))).getAvailableBytes2())
        // A target that is not an output target must fail with AssertionError.
        assertThrows(AssertionError::class.java) { TaggedDelegate(21, "no output").getAvailableBytes2() }
    }

    @Test
    fun stopSessionAppliesOnlyAChangedLock() {
        // selectedMode is 1 while cameraMode starts at 0, so a reapply shows up as cameraMode
        // becoming 1.
        val control = CaptureControl(1).apply { cameraMode = 0 }
        val delegate = TaggedDelegate(0, control)
        delegate.stopSession()
        assertEquals(0, control.cameraMode)
        // A lock equal to selectedMode is only cleared, and cameraMode stays 0.
        control.lockedMode.set(1)
        delegate.stopSession()
        assertNull(control.lockedMode.get())
        assertEquals(0, control.cameraMode)
        // A different lock (2) is cleared and makes cameraMode take selectedMode, 1.
        control.lockedMode.set(2)
        delegate.stopSession()
        assertNull(control.lockedMode.get())
        assertEquals(1, control.cameraMode)
    }

    /**
     * removeListener must drop non-retained requests and keep retained ones in pendingRequests.
     */
    @Test
    fun removeListenerKeepsRetainedRequests() {
        val registry = RequestRegistry()
        val retained = PipelineRequest(true)
        val other = PipelineRequest(false)
        registry.pendingRequests.addAll(listOf(retained, other))
        val delegate = TaggedDelegate(0, registry)
        delegate.removeListener(retained)
        delegate.removeListener(other)
        assertEquals(setOf(retained), registry.pendingRequests)
    }
}
