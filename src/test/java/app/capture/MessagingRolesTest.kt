/*
 * Robolectric tests for TaggedDelegate in messaging and media roles. They cover close fan-out to
 * tracked targets, guarded suspend emission, fixed segment-table answers, channel messaging over
 * MessageDispatcher, audio sink errors sent through a Handler, and placeholder DRM answers.
 * Main-looper work is run explicitly with idle, so each test can check state before and after
 * delivery.
 */
package app.capture

import android.os.Handler
import android.os.Looper
import audio.AudioEventDispatcher
import audio.CodecAudioRenderer
import dispatch.MessageDispatcher
import drm.SessionError
import drm.SessionReference
import kotlinx.coroutines.runBlocking
import media.UriRange
import mediacore.TrackFormat
import messaging.QueueSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import setup.SessionBuilder
import streams.AsyncSink
import targets.TrackedTarget
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MessagingRolesTest {
    @Test
    fun dispatchCloseNotifiesEveryTarget() {
        // With tag 3 the delegate is a mutable set, and every TrackedTarget in it must be
        // notified. Sorting allows any order.
        val delegate = TaggedDelegate(3)
        val closed = mutableListOf<Int>()
        val targets = listOf(TrackedTarget { closed += 1 }, TrackedTarget { closed += 2 })
        @Suppress("UNCHECKED_CAST")
        (delegate.delegate as MutableSet<Any>).addAll(targets)
        delegate.dispatchClose()
        assertEquals(listOf(1, 2), closed.sorted())
    }

    @Test
    fun emitAndAwaitDeliversInOrderAndReleasesOnError() = runBlocking {
        val received = mutableListOf<Any?>()
        val sink = AsyncSink<Any?> { received += it }
        // The block runs with the guarded sink as receiver; two emits must arrive in order.
        TaggedDelegate { emit(1); emit(2) }.emitAndAwait(sink)
        assertEquals(listOf<Any?>(1, 2), received)

        var guarded: AsyncSink<Any?>? = null
        // Capturing the receiver lets the test emit after the source has thrown.
        val failure = runCatching { TaggedDelegate { guarded = this; throw IOException("source failed") }.emitAndAwait(sink) }
        assertTrue(failure.exceptionOrNull() is IOException)
        // The guard must be released after the failure, so emit 3 throws and received still holds
        // only 1 and 2.
        assertTrue(runCatching { guarded!!.emit(3) }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf<Any?>(1, 2), received)
    }

    @Test
    fun segmentTableAnswers() {
        val track = UriRange()
        val table = TaggedDelegate(0, track)
        // Expected fixed answers: scale and rate 1, then duration, offset, frame count and delay
        // 0. The unset timestamp is Long.MIN_VALUE + 1, and adjustPosition returns its second
        // argument, 42.
        assertEquals(listOf(1L, 1L, 0L, 0L, 0L, Long.MIN_VALUE + 1, 0L, 42L), listOf(table.getScale(5), table.getRate(5, 6),
            table.getDuration(5, 6), table.getStartOffset(5), table.getFrameCount(5, 6), table.getUnsetTimestamp(5, 6),
            table.getDelay(), table.adjustPosition(7, 42)))
        // The wrapped UriRange is returned as the track for any index.
        assertSame(track, table.getTrack(5))
        assertTrue(table.isReady())
    }

    @Test
    fun messagingDeliversAndReplies() {
        val messenger = TaggedDelegate(0, MessageDispatcher())
        val ping = ByteBuffer.wrap(byteArrayOf(1))
        val seen = mutableListOf<Any?>()
        val replies = mutableListOf<ByteBuffer?>()
        // request registers a handler that runs directly, records the message and reply listener,
        // and echoes the message back.
        messenger.request("echo") { message, reply -> seen.addAll(listOf(message, reply)); reply?.reply(message) }
        messenger.sendBuffer("echo", ping)
        // sendBuffer hands the handler a null reply listener.
        assertEquals(listOf(ping, null), seen)
        messenger.writeBuffer("echo", ping) { replies += it }
        // Clearing the handler makes the next writeBuffer get a null reply, so replies holds ping
        // and then null.
        messenger.request("echo", null)
        messenger.writeBuffer("echo", ping) { replies += it }
        assertEquals(listOf(ping, null), replies)

        val threads = LinkedBlockingQueue<Thread>()
        // A handler bound to a WorkQueue runs on that queue's own thread, so the reply comes from
        // another thread within 5 seconds.
        messenger.requestWithCallback("work", { _, reply -> reply?.reply(null) }, messenger.loadResource(QueueSettings()))
        messenger.writeBuffer("work", ping) { threads.put(Thread.currentThread()) }
        assertNotSame(Thread.currentThread(), threads.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun audioSinkErrorReachesListenerThroughHandler() {
        val received = mutableListOf<Exception?>()
        val error = IOException("sink failed")
        // With a main-looper Handler the error is posted, so nothing arrives until the looper
        // runs.
        TaggedDelegate(0, CodecAudioRenderer(AudioEventDispatcher(Handler(Looper.getMainLooper())) { received += it }))
            .onAudioSinkError(error)
        assertTrue(received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(error), received)

        // With a null handler nothing is delivered, and the count stays at 1 after idling.
        TaggedDelegate(0, CodecAudioRenderer(AudioEventDispatcher(null) { received += it })).onAudioSinkError(error)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)
    }

    /**
     * Placeholder DRM answers: getConfig returns the delegate itself, and getState returns
     * SessionReference.EMPTY. The default value is 1, the UUID has two zero halves, and the output
     * is null. Both callbacks do nothing, and createSessionConfig throws NullPointerException.
     */
    @Test
    fun placeholderDrmAnswers() {
        val drm = TaggedDelegate(0, SessionError())
        assertSame(drm.delegate, drm.getConfig())
        assertSame(SessionReference.EMPTY, drm.getState(TrackFormat()))
        assertEquals(1, drm.getDefaultValue())
        assertEquals(UUID(0, 0), drm.getUuid())
        assertNull(drm.getOutput())
        drm.onStateChanged(null)
        drm.onUpdate(null)
        assertThrows(NullPointerException::class.java) { TaggedDelegate.createSessionConfig(SessionBuilder()) }
    }
}
