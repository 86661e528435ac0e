/*
 * Runs the consent SDK end to end against an in-process consent center. A Retrofit client saves
 * one user's optout categories and reads them back. Each ConsentDataConverter step then works on
 * the previous step's result, and every stage is printed. The server is started first and stopped
 * in a finally block, so its port is released even when a step throws.
 */
package com.jalbevik.androidmobileconsentsdk

import com.jalbevik.androidmobileconsentsdk.model.UserConsentData
import com.jalbevik.androidmobileconsentsdk.tools.ConsentDataConverter
import com.jalbevik.androidmobileconsentsdk.tools.NullOnEmptyConverterFactory
import com.jalbevik.androidmobileconsentsdk.tools.UserConsentCenterService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.ConsentCenterStub

/**
 * The SDK's example (see the README): `mvn test -Dtest=ConsentExample`, against the consent
 * center stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentExample {
    @Test
    fun run() {
        val center = ConsentCenterStub().start()
        try {
            use(center)
        } finally {
            center.stop()
        }
    }

    private fun use(center: ConsentCenterStub) {
        // The empty-body converter is added before Gson, so a 200 response with no body reads as
        // null instead of failing to parse.
        val service = Retrofit.Builder()
            .baseUrl(center.baseUrl)
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UserConsentCenterService::class.java)

        // Prints null, since nothing has been posted for this user and domain yet.
        println("Nothing saved yet: ${service.getUserCrossConsent("user-1", "shop.example").execute().body()}")

        // Compact format: each category holds a value and a domain-to-optout-URL object, with a
        // top-level version key.
        val optoutDomains = """{"Advertising":{"value":"0","domains":{"ads.example":"https://ads.example/optout",""" +
            """"pixel.example":"https://pixel.example/optout"}},"Analytics":{"value":"1","domains":""" +
            """{"stats.example":"https://stats.example/optout"}},"version":"1"}"""
        service.setUserConsent("user-1", UserConsentData(userId = "user-1", domain = "shop.example", optoutDomains = optoutDomains)).execute()
        val saved = service.getUserCrossConsent("user-1", "shop.example").execute().body()
        println("Read back: $saved")

        val webPrefs = ConsentDataConverter.optoutDomainsToWebPrefs(saved?.optoutDomains)
        println("As webPrefs: $webPrefs")
        val compact = ConsentDataConverter.webPrefsToOptoutDomains(webPrefs) ?: error("webPrefs did not convert back")
        println("Back to optoutDomains: $compact")
        // Analytics moves to value 0 and Advertising keeps its own value, because only categories
        // named in the map change.
        val prioritized = ConsentDataConverter.applyCategoryPriorities(compact, mapOf("Analytics" to "0"))
        println("With category priorities: $prioritized")
        val observed = ConsentDataConverter.filterOptoutDomainsByTrackerDomains(
            prioritized, mapOf("Advertising" to setOf("pixel.example"), "Analytics" to setOf("stats.example")),
        )
        println("Only observed trackers: $observed")
        println("Renamed: ${ConsentDataConverter.remapCategoryNames(observed, mapOf("Advertising" to "Targeting"))}")
        // Both remaining categories now have value 0, so both map to Opt-out and their domains
        // merge into one category.
        println("Merged by priority: ${ConsentDataConverter.remapCategoryNamesByPriority(observed, mapOf("0" to "Opt-out"))}")
    }
}
