/*
 * Empty classes; SessionReference offers one shared EMPTY instance.
 */
package drm

class CryptoSettings

class SessionConfig

class SessionError

class SessionEvents

class SessionReference {
    companion object {
        @JvmField val EMPTY = SessionReference()
    }
}
