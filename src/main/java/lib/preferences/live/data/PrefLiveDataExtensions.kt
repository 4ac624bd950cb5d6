package lib.preferences.live.data

import android.content.SharedPreferences

/**
 * Creates a live data observing the Boolean preference stored under [key].
 */
fun SharedPreferences.booleanLiveData(key: String, defaultValue: Boolean): PrefLiveData<Boolean> {
    // Each call creates a separate instance with its own listener.
    return BooleanPrefLiveData(this, key, defaultValue)
}

/**
 * Creates a live data observing the Integer preference stored under [key].
 */
fun SharedPreferences.intLiveData(key: String, defaultValue: Int): PrefLiveData<Int> {
    // Each call creates a separate instance with its own listener.
    return IntPrefLiveData(this, key, defaultValue)
}

/**
 * Creates a live data observing the Long preference stored under [key].
 */
fun SharedPreferences.longLiveData(key: String, defaultValue: Long): PrefLiveData<Long> {
    // Each call creates a separate instance with its own listener.
    return LongPrefLiveData(this, key, defaultValue)
}

/**
 * Creates a live data observing the String preference stored under [key].
 */
fun SharedPreferences.stringLiveData(key: String, defValue: String): PrefLiveData<String?> {
    // The default is non-null, but the value type stays nullable to match getString.
    return StringPrefLiveData(this, key, defValue)
}
