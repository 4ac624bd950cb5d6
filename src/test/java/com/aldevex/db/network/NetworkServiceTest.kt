/*
 * Calls checkReview once against the stub server and once after it is stopped, checking the answer
 * and what the server logged.
 */
package com.aldevex.db.network

import com.aldevex.BaseApplication
import com.aldevex.db.network.coroutines.checkReview
import com.aldevex.viewmodel.UserLikesAppSentiment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {

    @Test
    fun theReviewCheckSendsTheSentimentAndReadsTheAnswer() {
        val server = StubServer().start(0)
        BaseApplication.setBaseUrlOverride(server.baseUrl)
        val service = NetworkService()
        try {
            assertEquals(true, runBlocking { checkReview(service, UserLikesAppSentiment.TRUE) }?.askForReview)
            // The server's askforreview log holds one entry, the string "true", for the TRUE
            // sentiment.
            assertEquals("[\"true\"]", server.store.logged("askforreview").toString())
        } finally {
            server.stop()
        }
        // no server: no answer, no crash
        assertNull(runBlocking { checkReview(service, UserLikesAppSentiment.TRUE) })
        BaseApplication.setBaseUrlOverride(null)
    }
}
