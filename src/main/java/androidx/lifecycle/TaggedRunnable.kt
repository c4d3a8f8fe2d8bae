package androidx.lifecycle

import provider.CameraHub

/** Tag 6: unbinds every owner from the hub. */
class TaggedRunnable(@JvmField val tag: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        val hub = target as CameraHub
        synchronized(hub.lock) {
            hub.owners.clear()
        }
    }
}
