package lib.preferences.live.data

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * This is an abstract class used by all the calls below to observe when a specific
 * shared preference value changes. It passes any calls to register or unregister
 * directly to the shared preference being observed, except of course the live data
 * listener is completely separate - unless the call this value type is called (e.g.
 * getLong, getBoolean, etc.)
 */
abstract class PrefLiveData<T>(val sharedPrefs: SharedPreferences, val key: String, val defaultValue: T) :
    MutableLiveData<T>() {
    /**
     * Always reads from the preferences, so getValue reflects the stored value even with no active
     * observers.
     */
    override fun getValue(): T? {
        return readValue(key, defaultValue)
    }

    override fun setValue(value: T?) {
        super.setValue(value)
        // A null is not written to storage, but observers are still notified with it.
        value?.run { saveValue(value) }
    }

    private inner class PrefChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
            if (key == this@PrefLiveData.key) {
                readValue(key, defaultValue)?.let { newValue ->
                    if (newValue != super@PrefLiveData.getValue()) {
                        // LiveData.setValue must run on the main thread, so changes made from a
                        // background thread are posted there.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            Handler(Looper.getMainLooper()).post(PrefChangeRunnable(newValue))
                        } else {
                            value = newValue
                        }
                    }
                }
            }
        }

        private inner class PrefChangeRunnable(private val newValue: T) : Runnable {
            override fun run() {
                value = newValue
            }
        }
    }

    /**
     * This will be used to translate the value to the correct value used by the SharedPreference
     * value getters.
     */

    abstract fun readValue(key: String, defaultValue: T): T?

    private val prefListener = PrefChangeListener()

    /**
     * The preference listener is only registered while there are active observers, so changes made
     * while inactive do not notify anyone.
     */
    override fun onActive() {
        super.onActive()
        super.setValue(readValue(key, defaultValue))
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Unregistered before the base call, mirroring the order used in onActive.
     */
    override fun onInactive() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onInactive()
    }

    /**
     * This will save the value to the correct location using the SharedPreference setters.
     */
    abstract fun saveValue(value: T)
}
