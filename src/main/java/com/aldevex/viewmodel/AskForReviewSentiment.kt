package com.aldevex.viewmodel

import androidx.lifecycle.LiveDataScope

internal suspend fun AskForReviewViewModel.emitSentimentPrompt(emitter: LiveDataScope<Boolean>, sentiment: UserLikesAppSentiment) {

    val response = com.aldevex.db.network.coroutines.checkReview(networkService, sentiment)
    // A null response or a failed check counts as false, which suppresses the prompt.
    val responseOK = response?.askForReview ?: false

    // Prompting is disabled if the network prompt value is false.

    // Calculate if we've prompted within the last 24 hours.
    val lastPromptDate = AskForReviewPrefs.getLastPromptDate()
    val millisSinceLastPropmt = System.currentTimeMillis() - lastPromptDate
    val oneDay = 24 * 3600 * 1000

    // Calculate if the user has indicated they don't want to be prompted again (forever).
    val dontShowAgain = this.dontShowAgain.value

    // The prompt shows only when the server allows it, the last prompt was over 24 hours ago,
    // "don't show again" is explicitly false, and the sentiment is TRUE; a null dontShowAgain
    // value suppresses it.
    var isSuppressed: Boolean = (!responseOK || (millisSinceLastPropmt <= oneDay) || (dontShowAgain != false) || (sentiment != UserLikesAppSentiment.TRUE))
    emitter.emit(!isSuppressed)
}
