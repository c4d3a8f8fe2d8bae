/*
 * Throws IllegalStateException carrying the message whenever condition is false.
 */
package checks

object Guard {
    @JvmStatic
    fun check(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}
