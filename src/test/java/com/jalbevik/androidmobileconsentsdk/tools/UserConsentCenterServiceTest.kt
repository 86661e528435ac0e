/*
 * Checks UserConsentCenterService over HTTP against an in-process consent center, with a client
 * built the same way as the example's. A saved record must read back unchanged and travel under
 * snake_case keys. A user with nothing saved must give a successful response with a null body.
 */
package com.jalbevik.androidmobileconsentsdk.tools

import com.google.gson.JsonParser
import com.jalbevik.androidmobileconsentsdk.model.UserConsentData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.ConsentCenterStub
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UserConsentCenterServiceTest {
    private val stub = ConsentCenterStub().start()
    private val service = Retrofit.Builder()
        .baseUrl(stub.baseUrl)
        .addConverterFactory(NullOnEmptyConverterFactory())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(UserConsentCenterService::class.java)

    @After
    fun stop() = stub.stop()

    @Test
    fun savedConsentIsReadBackAndTravelsUnderSnakeCaseKeys() {
        val data = UserConsentData(
            userId = "u1", domain = "shop.example", crossDomain = true, cookieDate = 1700000000000,
            optoutDomains = """{"Ads":{"value":"0","domains":{}},"version":"1"}""",
        )
        assertTrue(service.setUserConsent("u1", data).execute().isSuccessful)
        assertEquals(data, service.getUserCrossConsent("u1", "shop.example").execute().body())

        // Fetches the raw JSON without Retrofit so the wire keys can be checked: the Kotlin
        // property names must be sent in snake_case.
        val raw = URL("${stub.baseUrl}v1/controller/consent/user/u1?domainId=shop.example").readText()
        assertEquals(
            setOf("user_id", "domain", "cross_domain", "cookie_date", "optout_domains"),
            JsonParser.parseString(raw).asJsonObject.keySet(),
        )
    }

    @Test
    fun userWithNothingSavedReadsAsNull() {
        val response = service.getUserCrossConsent("nobody", "shop.example").execute()
        assertTrue(response.isSuccessful)
        // The null body depends on the empty-body converter handling a 200 with no content.
        assertNull(response.body())
    }
}
