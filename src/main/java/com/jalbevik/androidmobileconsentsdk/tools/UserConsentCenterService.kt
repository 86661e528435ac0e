/*
 * Declares a Retrofit interface that reads and writes a user's consent data at the same user-keyed
 * controller path, using GET to fetch and POST to store.
 */
package com.jalbevik.androidmobileconsentsdk.tools

import com.jalbevik.androidmobileconsentsdk.model.UserConsentData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserConsentCenterService {

    /**
     * The domain argument is sent as the domainId query parameter, so the fetched consent is
     * scoped to one domain.
     */
    @GET("v1/controller/consent/user/{userId}")
    fun getUserCrossConsent(
        @Path("userId") userId: String,
        @Query("domainId") domain: String
    ): Call<UserConsentData>

    /**
     * The Void result type carries no body, so success can be judged only from the response
     * status.
     */
    @POST("v1/controller/consent/user/{userId}")
    fun setUserConsent(
        @Path("userId") userId: String,
        @Body data: UserConsentData
    ): Call<Void>

}
