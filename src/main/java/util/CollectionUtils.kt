package util

object CollectionUtils {
    /** A list copy of the collection. */
    @JvmStatic
    fun <T> snapshot(collection: Collection<T>): List<T> {
        return ArrayList(collection)
    }
}
