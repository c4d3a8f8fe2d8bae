/*
 * Channel messaging types. A messenger sends buffers with or without a reply listener, sets
 * channel handlers with an optional WorkQueue, and makes queues from settings. Handlers get each
 * message with a listener to reply through.
 */
package messaging

import work.WorkQueue

import java.nio.ByteBuffer

interface ChannelMessenger {
    fun sendBuffer(channel: String?, message: ByteBuffer?)

    fun writeBuffer(channel: String?, message: ByteBuffer?, reply: ReplyListener?)

    fun request(channel: String?, handler: IncomingMessageHandler?)

    fun requestWithCallback(channel: String?, handler: IncomingMessageHandler?, queue: WorkQueue?)

    fun loadResource(options: QueueSettings?): WorkQueue?
}

fun interface IncomingMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyListener?)
}

fun interface ReplyListener {
    fun reply(reply: ByteBuffer?)
}

class QueueSettings
