// Stand-in for the dev.percula.ktx Kotlin extensions library (not served): the calls the app makes, by their names.
package dev.percula.ktx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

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

/** A live data of action(a, b), worked out again whenever either source changes. */
fun <A, B, T> a(a: LiveData<A>, b: LiveData<B>, action: (A?, B?) -> T): MediatorLiveData<T> =
    MediatorLiveData<T>().apply {
        addSource(a) { value = action(it, b.value) }
        addSource(b) { value = action(a.value, it) }
    }

/** A value to be handled once: a() gives it the first time, then null. */
class e<T>(private val content: T) {
    private var handled = false

    fun a(): T? = if (handled) null else content.also { handled = true }

    companion object {
        @JvmStatic
        fun <T> a(content: T) = e(content)
    }
}
