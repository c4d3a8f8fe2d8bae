/*
 * Query interface over segment timing: scale, rate, duration, offsets, frame counts, track lookup,
 * readiness and delay, keyed by one or two longs.
 */
package segments

import media.UriRange

interface SegmentTable {
    fun getScale(l1: Long): Long

    fun getRate(l1: Long, l2: Long): Long

    fun getDuration(l1: Long, l2: Long): Long

    fun getStartOffset(l1: Long): Long

    fun getFrameCount(l1: Long, l2: Long): Long

    fun getTrack(l1: Long): UriRange?

    fun getUnsetTimestamp(l1: Long, l2: Long): Long

    fun isReady(): Boolean

    fun getDelay(): Long

    fun adjustPosition(l1: Long, l2: Long): Long
}
