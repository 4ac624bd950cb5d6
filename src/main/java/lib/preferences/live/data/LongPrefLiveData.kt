package lib.preferences.live.data

import android.content.SharedPreferences

/**
 * This implementation observes and updates a Long shared preference value.
 */
class LongPrefLiveData(sharedPrefs: SharedPreferences, key: String, defaultValue: Long) :
    PrefLiveData<Long>(sharedPrefs, key, defaultValue) {

    /**
     * Falls back to defaultValue when the key is missing.
     */
    override fun readValue(key: String, defaultValue: Long): Long {
        return sharedPrefs.getLong(key, defaultValue)
    }

    override fun saveValue(value: Long) {
        // apply() writes asynchronously; the in-memory preferences update at once.
        sharedPrefs.edit().putLong(key, value).apply()
    }
}
