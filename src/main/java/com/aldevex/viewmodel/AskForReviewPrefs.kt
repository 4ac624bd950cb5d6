/*
 * Keeps the app's review-prompt state in BaseApplication.preferences, one fixed key per value.
 * Getters read a value with a default of 0 or false, observe methods wrap the same keys as live
 * data, and record methods store the current time in epoch milliseconds. The launch count is read,
 * incremented and written back, and the first launch date is written only once. The sentiment
 * preference falls back to the key of SentimentDefaults' sentiment, UNKNOWN.
 */
package com.aldevex.viewmodel

import com.aldevex.BaseApplication
import lib.preferences.live.data.PrefLiveData
import lib.preferences.live.data.booleanLiveData
import lib.preferences.live.data.intLiveData
import lib.preferences.live.data.longLiveData
import lib.preferences.live.data.stringLiveData
import timber.log.Timber

object AskForReviewPrefs {

    // Shared preference keys
    private const val PREF_LAUNCH_DATE = "appLaunchFirstInstanceDate"
    private const val PREF_LAUNCH_COUNT = "appLaunchCount"
    private const val PREF_USER_LIKES_APP = "askForReview_UserLikesApp"
    private const val PREF_LAST_PROMPT_DATE = "askForReview_LastPromptDate"
    private const val PREF_POSITIVE_ACTION_TAKEN = "askForReview_PositiveActionTaken"
    private const val PREF_DONT_SHOW_AGAIN = "askForReview_DontShowAgain"
    private const val PREF_PROMPT_FOR_OPINION_DATE = "promptForOpinion_LastPromptDate"

    /**
     * The number of times the app has launched.
     */
    fun getLaunchCount(): Int {
        // A count of 0 also means the key has never been written.
        return BaseApplication.preferences.getInt(PREF_LAUNCH_COUNT, 0)
    }

    fun observeLaunchCount(): PrefLiveData<Int> {
        val sharedPreferences = BaseApplication.preferences
        return sharedPreferences.intLiveData(PREF_LAUNCH_COUNT, 0)
    }

    /**
     * Indicates the date on which the app was first launched.
     */
    fun getFirstLaunchDate(): Long {
        // A result of 0 means no launch date is stored yet; recordFirstLaunchDate depends on this.
        return BaseApplication.preferences.getLong(PREF_LAUNCH_DATE, 0)
    }

    fun observeDontShowAgain(): PrefLiveData<Boolean> {
        val sharedPreferences = BaseApplication.preferences
        return sharedPreferences.booleanLiveData(PREF_DONT_SHOW_AGAIN, false)
    }

    fun getLastPromptDate(): Long {
        return BaseApplication.preferences.getLong(PREF_LAST_PROMPT_DATE, 0)
    }

    fun getOpinionPromptDate(): Long {
        return BaseApplication.preferences.getLong(PREF_PROMPT_FOR_OPINION_DATE, 0)
    }

    fun observePositiveActionTaken(): PrefLiveData<Long> {
        val sharedPreferences = BaseApplication.preferences
        // Holds the time of the last positive action, not a flag, and stays 0 until
        // recordPositiveActionTaken runs.
        return sharedPreferences.longLiveData(PREF_POSITIVE_ACTION_TAKEN, 0)
    }

    fun observeUserLikesApp(): PrefLiveData<String?> {
        val sharedPreferences = BaseApplication.preferences
        // An unset preference reads as the UNKNOWN key rather than null.
        return sharedPreferences.stringLiveData(PREF_USER_LIKES_APP, SentimentDefaults.getDefaultSentiment().key)
    }

    /**
     * Increments the app launch count and persists it to storage.
     * @return The total number of app launches.
     */
    @JvmStatic
    fun incrementLaunchCount(): Int {
        // Reads the stored count and adds one, so the first call on a fresh install stores and
        // returns 1.
        var total = getLaunchCount()
        ++total

        Timber.i("User has opened the app $total times.")
        setLaunchCount(total)
        return total
    }

    /**
     * Sets the launch count.
     */
    fun setLaunchCount(newCount: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        BaseApplication.preferences.edit().putInt(PREF_LAUNCH_COUNT, newCount).apply()
    }

    /**
     * Assures the first launch date is recorded, then saves.
     */
    @JvmStatic
    fun recordFirstLaunchDate() {
        // Writes only while nothing is stored, so later launches keep the original date.
        if (getFirstLaunchDate() == 0L) {
            BaseApplication.preferences.edit().putLong(PREF_LAUNCH_DATE, System.currentTimeMillis()).apply()
        }
    }

    fun recordLastPromptDate() {
        // emitSentimentPrompt suppresses the review prompt until more than one day has passed
        // since this time.
        BaseApplication.preferences.edit().putLong(PREF_LAST_PROMPT_DATE, System.currentTimeMillis()).apply()
    }

    fun recordOpinionPromptDate() {
        // promptEligible stays false until more than one week has passed since this time.
        BaseApplication.preferences.edit().putLong(PREF_PROMPT_FOR_OPINION_DATE, System.currentTimeMillis()).apply()
    }

    @JvmStatic
    fun recordPositiveActionTaken() {
        BaseApplication.preferences.edit().putLong(PREF_POSITIVE_ACTION_TAKEN, System.currentTimeMillis()).apply()
    }

    /**
     * Defines settings for the sentiment values.
     */
    object SentimentDefaults {
        private val defaultSentiment = UserLikesAppSentiment.UNKNOWN

        /**
         * Returns the default sentiment.
         */
        fun getDefaultSentiment(): UserLikesAppSentiment {
            return defaultSentiment
        }
    }
}
