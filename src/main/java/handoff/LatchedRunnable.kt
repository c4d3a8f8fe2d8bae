package handoff

import java.util.concurrent.CountDownLatch

/** Tag 27: runs the runnable, then counts the latch down, even if it throws. */
class LatchedRunnable(@JvmField val tag: Int, @JvmField val runnable: Runnable, @JvmField val latch: CountDownLatch) : Runnable {
    override fun run() {
        try {
            runnable.run()
        } finally {
            latch.countDown()
        }
    }
}
