/*
 * Asks the backend whether to prompt for a review, given the user's sentiment, and runs the
 * blocking call on the IO dispatcher.
 */
package com.aldevex.db.network.coroutines

import com.aldevex.db.network.NetworkService
import com.aldevex.viewmodel.UserLikesAppSentiment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun checkReview(networkService: NetworkService, sentiment: UserLikesAppSentiment): AskForReviewResponse? = coroutineScope {
    kotlinx.coroutines.withContext(Dispatchers.IO) {
        val call = networkService.api().askForReview(sentiment)
        try {
            val request = call.execute()
            request.body()
        } catch (e: Exception) {
            // Any exception, such as a network failure, is logged and turned into a null result.
            timber.log.Timber.e(e)
            null
        }
    }
}
