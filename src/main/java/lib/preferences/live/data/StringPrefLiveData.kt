package lib.preferences.live.data

import android.content.SharedPreferences

/**
 * This implementation observes and updates an String shared preference value.
 */
class StringPrefLiveData(sharedPrefs: SharedPreferences, key: String, defValue: String) :
    PrefLiveData<String?>(sharedPrefs, key, defValue) {

    /**
     * Returns defaultValue when the key is missing.
     */
    override fun readValue(key: String, defaultValue: String?) = sharedPrefs.getString(key, defaultValue)

    /**
     * The base setValue never passes null here.
     */
    override fun saveValue(value: String?) {
        sharedPrefs.edit().putString(key, value).apply()
    }
}
