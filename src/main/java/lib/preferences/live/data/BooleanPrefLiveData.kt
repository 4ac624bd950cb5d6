/*
 * Binds PrefLiveData to a Boolean preference: reads go through getBoolean with the given fallback,
 * and writes go through an asynchronous apply.
 */
package lib.preferences.live.data

import android.content.SharedPreferences

/**
 * This implementation observes and updates a Boolean shared preference value.
 */
class BooleanPrefLiveData(sharedPrefs: SharedPreferences, key: String, defaultValue: Boolean) :
PrefLiveData<Boolean>(sharedPrefs, key, defaultValue) {

    override fun readValue(key: String, defaultValue: Boolean): Boolean {
        // A missing key yields defaultValue.
        return sharedPrefs.getBoolean(key, defaultValue)
    }

    override fun saveValue(value: Boolean) {
        sharedPrefs.edit().putBoolean(key, value).apply()
    }
}
