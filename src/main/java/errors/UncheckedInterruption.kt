/*
 * Wraps an InterruptedException unchecked, keeping it as the cause.
 */
package errors

class UncheckedInterruption(cause: InterruptedException) : RuntimeException(cause)
