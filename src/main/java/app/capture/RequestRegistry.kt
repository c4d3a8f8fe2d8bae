/*
 * Holds the set of pipeline requests that are still pending.
 */
package app.capture

import pipeline.PipelineRequest

class RequestRegistry {
    @JvmField val pendingRequests = HashSet<PipelineRequest>()
}
