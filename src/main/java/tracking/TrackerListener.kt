/*
 * A listener interface with one no-argument method, dispatchClose.
 */
package tracking

interface TrackerListener {
    fun dispatchClose()
}
