// Stand-in for the dev.percula.ktx Kotlin extensions library (not served): the calls the app makes, by their names.
package dev.percula.ktx

object a {
    /** Makes the target hold the source's items (replacing its own). */
    @JvmStatic
    fun <T> a(target: MutableCollection<T>, source: Collection<T>) {
        if (target !== source) {
            target.clear()
            target.addAll(source)
        }
    }
}

/** The string cut to at most max characters. */
fun String.a(max: Int): String = take(max)
