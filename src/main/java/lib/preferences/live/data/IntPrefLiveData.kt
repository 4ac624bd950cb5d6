package lib.preferences.live.data

import android.content.SharedPreferences

/**
 * This implementation observes and updates an Integer shared preference value.
 */
class IntPrefLiveData(sharedPrefs: SharedPreferences, key: String, defaultValue: Int) :
    PrefLiveData<Int>(sharedPrefs, key, defaultValue) {

    /**
     * Falls back to defaultValue when the key is missing.
     */
    override fun readValue(key: String, defaultValue: Int): Int {
        return sharedPrefs.getInt(key, defaultValue)
    }

    override fun saveValue(value: Int) {
        // apply() writes asynchronously; the in-memory preferences update at once.
        sharedPrefs.edit().putInt(key, value).apply()
    }
}
