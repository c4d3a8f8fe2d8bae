package work

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs its tasks one at a time, off the caller's thread. */
class WorkQueue : Executor by Executors.newSingleThreadExecutor()
