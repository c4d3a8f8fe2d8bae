package jobs

/** run() runs the action it was made with. */
class DeferredTask(@JvmField val action: Runnable) : Runnable {
    override fun run() {
        action.run()
    }
}
