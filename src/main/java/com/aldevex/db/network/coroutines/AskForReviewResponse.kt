/*
 * Review answer from the server; a missing "askforreview" key decodes as false.
 */
package com.aldevex.db.network.coroutines

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskForReviewResponse(@SerialName("askforreview") val askForReview: Boolean = false)
