package dispatch

import messaging.IncomingMessageHandler
import messaging.QueueSettings
import messaging.ReplyListener

import work.WorkQueue

import java.nio.ByteBuffer

class MessageDispatcher {
    private val handlers = HashMap<String?, Pair<IncomingMessageHandler, WorkQueue?>>()

    /** Hands the message to the channel's handler, on its queue when it has one; replies null when none is set. */
    fun send(channel: String?, message: ByteBuffer?, reply: ReplyListener?) {
        val entry = synchronized(handlers) { handlers[channel] }
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val (handler, queue) = entry
        val task = Runnable { handler.onMessage(message, reply) }
        if (queue != null) queue.execute(task) else task.run()
    }

    /** Sets the channel's handler, or clears it when handler is null. */
    fun setHandler(channel: String?, handler: IncomingMessageHandler?, queue: WorkQueue?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler to queue
        }
    }

    fun createTaskQueue(options: QueueSettings?): WorkQueue {
        return WorkQueue()
    }
}
