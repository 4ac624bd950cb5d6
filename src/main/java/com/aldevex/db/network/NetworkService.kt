package com.aldevex.db.network

import com.aldevex.BaseApplication
import com.aldevex.db.network.coroutines.AskForReviewResponse
import com.aldevex.models.RegistrationResponse
import com.aldevex.viewmodel.UserLikesAppSentiment
import kotlinx.serialization.json.Json
import lib.network.retrofit.converter.serialization.codec.asConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.Url

/** The app's Retrofit calls, on the server of BaseApplication.getBaseUrl(). */
class NetworkService {

    interface Api {
        @GET("askforreview")
        fun askForReview(@Query("sentiment") sentiment: UserLikesAppSentiment): Call<AskForReviewResponse>

        /** Sends the token parts of a finished web registration or reset; the answer names the account's email. */
        @Multipart
        @POST
        fun parseToken(@Url url: String, @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>): Call<RegistrationResponse>
    }

    private var baseUrl: String? = null
    private lateinit var api: Api

    /** Built again when the base URL changes. */
    @Synchronized
    fun api(): Api {
        val url = BaseApplication.getBaseUrl().trimEnd('/') + "/"
        if (url != baseUrl) {
            api = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(Api::class.java)
            baseUrl = url
        }
        return api
    }
}
