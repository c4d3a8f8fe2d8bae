/*
 * An empty TrackFormat class, plus a shared UUID constant built from two zero halves.
 */
package mediacore

import java.util.UUID

class TrackFormat

object MediaConstants {
    @JvmField val NIL_UUID = UUID(0L, 0L)
}
