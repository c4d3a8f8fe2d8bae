package messaging

import work.WorkQueue

import java.nio.ByteBuffer

interface ChannelMessenger {
    fun sendBuffer(str: String?, byteBuffer: ByteBuffer?)

    fun writeBuffer(str: String?, byteBuffer: ByteBuffer?, reply: ReplyListener?)

    fun request(str: String?, handler: IncomingMessageHandler?)

    fun requestWithCallback(str: String?, handler: IncomingMessageHandler?, queue: WorkQueue?)

    fun loadResource(options: QueueSettings?): WorkQueue?
}

fun interface IncomingMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyListener?)
}

fun interface ReplyListener {
    fun reply(reply: ByteBuffer?)
}

class QueueSettings
