package targets

/** notifyClose() runs the action it was made with. */
class TrackedTarget(@JvmField val onClose: Runnable) {
    fun notifyClose() {
        onClose.run()
    }
}
