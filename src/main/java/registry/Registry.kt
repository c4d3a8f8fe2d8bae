/*
 * An entry records its owner, and the registry keeps entries in an ordered list.
 */
package registry

class ProviderEntry(@JvmField val owner: Any?)

class ProviderRegistry {
    @JvmField val entries = ArrayList<Any>()
}
