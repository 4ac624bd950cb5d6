package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import dev.percula.ktx.a

class AskForReviewViewModel(application: Application) : NetworkViewModel(application) {

    /**
     * Live data for the stored key of the user's sentiment toward the app. Defaults to the key of
     * [UserLikesAppSentiment.UNKNOWN].
     */
    val userLikesApp = AskForReviewPrefs.observeUserLikesApp()
    /**
     * Indicates whether or not the user has checked the "don't ask again" checkbox.
     */
    val dontShowAgain = AskForReviewPrefs.observeDontShowAgain()
    /**
     * A value indicating the time at which the user completed a positive action.
     */
    private val positiveActionTime = AskForReviewPrefs.observePositiveActionTaken().map { dev.percula.ktx.e.a(it) }

    /**
     * Yields a live data instance containing a coroutine switched value for the network response
     * to check. This is handled in [emitSentimentPrompt].
     */
    private val sentimentResponse = userLikesApp.switchMap { key ->
        val sentiment = UserLikesAppSentiment.values().firstOrNull { it.key == key }
            ?: AskForReviewPrefs.SentimentDefaults.getDefaultSentiment()
        // Each sentiment key change starts a new network check; an unknown key falls back to the
        // default sentiment.
        liveData<Boolean> { emitSentimentPrompt(this, sentiment) }
    }

    /**
     * Emits a signal to ask for the user's review. The wrapped value is true only when the user
     * should be asked for a review.
     */
    val askForReviewSignal = a(sentimentResponse, positiveActionTime) { sentimentOk, positiveAction ->
        var state: Boolean? = false

        // The signal is true only when the sentiment check passed, "don't show again" is false,
        // and the positive action happened less than 1000 ms ago.
        sentimentOk?.let {
            if ((sentimentOk == true) && dontShowAgain.value == false) {
                positiveAction?.let {
                    // If our positive action is known and true, and the recency of the activity was
                    // within one second or so, we acknowledge this statement.
                    val actionTime = positiveAction.a()
                    if (actionTime != null && System.currentTimeMillis() - actionTime < 1000) {
                        state = true
                    }
                }
            }
        }

        // state starts non-null and is only ever set to true, so the assertion cannot fail.
        return@a dev.percula.ktx.e.a(state!!)
    }

    /**
     * Observes whether to prompt for opinion.
     */
    val promptEligible = AskForReviewPrefs.observeLaunchCount().map { launchCount ->
        val promptForOpinionDate = AskForReviewPrefs.getOpinionPromptDate()
        val millisSinceLastPropmt = System.currentTimeMillis() - promptForOpinionDate
        // 7 * 24 * 3600 * 1000 = 604800000, which fits in Int before widening to Long.
        val oneWeek: Long = (7 * 24 * 3600 * 1000)
        // Despite the name, this is true when the stored sentiment is still the default UNKNOWN
        // key.
        val userSaysNo = userLikesApp.value == AskForReviewPrefs.SentimentDefaults.getDefaultSentiment().key
        val beenAtLeastOneWeek = (millisSinceLastPropmt > oneWeek)

        // 1209600000 ms, still under Int.MAX_VALUE, so the Int multiply does not overflow.
        val twoWeeks: Long = (14 * 24 * 3600 * 1000)
        val twoWeeksLater = (AskForReviewPrefs.getFirstLaunchDate() + twoWeeks)
        // A first launch date of 0 makes this true right away.
        val userStruggling = (System.currentTimeMillis() > twoWeeksLater)

        return@map dev.percula.ktx.e.a(
            launchCount >= 10 &&
                    userSaysNo &&
                    beenAtLeastOneWeek &&
                    userStruggling
        )
    }
}
