/*
 * Pins down the behaviour of ConsentDataConverter on small JSON samples: the two format
 * conversions, the category rewrites, blank and malformed input, the version key, empty maps and
 * merging categories. Robolectric supplies the Android org.json and log classes, so ShadowLog can
 * count what the converter logs under the SDK tag.
 */
package com.jalbevik.androidmobileconsentsdk.tools

import com.jalbevik.androidmobileconsentsdk.TALogger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentDataConverterTest {
    /**
     * Compact form: domains is one object, and a version key is present.
     */
    private val compact =
        """{"Ads":{"value":"0","domains":{"a.com":"out-a","b.com":"out-b"}},"version":"1"}"""
    /**
     * Web form: domains is an array of one-entry objects and there is no version key; the two
     * samples convert into each other exactly.
     */
    private val web =
        """{"Ads":{"value":"0","domains":[{"a.com":"out-a"},{"b.com":"out-b"}]}}"""

    /**
     * Builds one category object; with no domain pairs, its domains object is empty.
     */
    private fun category(value: String, vararg domains: Pair<String, String>) =
        JSONObject().put("value", value).put("domains", JSONObject(domains.toMap()))

    @Test
    fun compactFormatConvertsToWebFormat() {
        assertEquals(web, ConsentDataConverter.optoutDomainsToWebPrefs(compact))
    }

    @Test
    fun webFormatConvertsToCompactFormat() {
        assertEquals(compact, ConsentDataConverter.webPrefsToOptoutDomains(web).toString())
    }

    @Test
    fun categoryPrioritiesReplaceValuesOfNamedCategories() {
        val input = JSONObject().put("Ads", category("0")).put("Social", category("0"))
        val result = ConsentDataConverter.applyCategoryPriorities(input, mapOf("Ads" to "2", "Other" to "1"))
        // Ads takes value 2, Social keeps 0, the unknown Other is ignored and version 1 is added;
        // the next line shows the input's own Ads is unchanged.
        assertEquals("""{"Ads":{"value":"2","domains":{}},"Social":{"value":"0","domains":{}},"version":"1"}""", result.toString())
        assertEquals("0", input.getJSONObject("Ads").getString("value"))
    }

    @Test
    fun onlyObservedTrackerDomainsAreKept() {
        val input = JSONObject(compact)
        val result = ConsentDataConverter.filterOptoutDomainsByTrackerDomains(input, mapOf("Ads" to setOf("b.com")))
        // a.com is dropped because only b.com was observed under Ads.
        assertEquals("""{"Ads":{"value":"0","domains":{"b.com":"out-b"}},"version":"1"}""", result.toString())
    }

    @Test
    fun categoriesAreRenamedByNameMap() {
        val input = JSONObject().put("Ads", category("0")).put("Social", category("1"))
        val result = ConsentDataConverter.remapCategoryNames(input, mapOf("Ads" to "Advertising"))
        // The renamed category keeps its original position, and version is appended last.
        assertEquals(listOf("Advertising", "Social", "version"), result.keys().asSequence().toList())
    }

    @Test
    fun categoriesAreRenamedByPriority() {
        val input = JSONObject().put("Ads", category("1")).put("Social", category("2"))
        val result = ConsentDataConverter.remapCategoryNamesByPriority(input, mapOf("1" to "Targeting"))
        // Ads has value 1 and becomes Targeting, while Social's value 2 has no entry, so it keeps
        // its name; the value itself is not rewritten.
        assertEquals(listOf("Targeting", "Social", "version"), result.keys().asSequence().toList())
        assertEquals("1", result.getJSONObject("Targeting").getString("value"))
    }

    @Test
    fun blankAndMalformedInputGiveNullAndOnlyMalformedIsLogged() {
        assertNull(ConsentDataConverter.optoutDomainsToWebPrefs(" "))
        assertNull(ConsentDataConverter.webPrefsToOptoutDomains(""))
        // Blank input gives null without logging; each malformed input below gives null and
        // exactly one log entry.
        assertEquals(0, ShadowLog.getLogsForTag(TALogger.TAG).size)

        assertNull(ConsentDataConverter.optoutDomainsToWebPrefs("{\"Ads\":"))
        assertNull(ConsentDataConverter.webPrefsToOptoutDomains("[1]"))
        assertEquals(2, ShadowLog.getLogsForTag(TALogger.TAG).size)
    }

    @Test
    fun existingVersionIsNeverOverwritten() {
        val kept = ConsentDataConverter.remapCategoryNames(JSONObject().put("version", "3").put("Ads", category("0")), mapOf("Ads" to "A"))
        // A version already present, here 3, is kept instead of being set to 1.
        assertEquals("3", kept.getString("version"))
    }

    @Test
    fun emptyMapsReturnTheInputItself() {
        val input = JSONObject().put("Ads", category("0"))
        assertSame(input, ConsentDataConverter.applyCategoryPriorities(input, emptyMap()))
        assertSame(input, ConsentDataConverter.filterOptoutDomainsByTrackerDomains(input, emptyMap()))
        assertSame(input, ConsentDataConverter.remapCategoryNames(input, emptyMap()))
        assertSame(input, ConsentDataConverter.remapCategoryNamesByPriority(input, emptyMap()))
        // The same object comes back, yet it has gained version 1, so the input is changed in
        // place even with empty maps.
        assertEquals("1", input.getString("version"))
    }

    @Test
    fun categoryMissingFromTrackerMapLosesAllDomains() {
        val input = JSONObject().put("Social", category("0", "s.com" to "u"))
        val result = ConsentDataConverter.filterOptoutDomainsByTrackerDomains(input, mapOf("Ads" to setOf("a.com")))
        // Social has no entry in the tracker map, so all its domains are removed rather than kept.
        assertEquals(0, result.getJSONObject("Social").getJSONObject("domains").length())
    }

    @Test
    fun categoriesThatMeetMergeTheirDomainsAndTheLaterValueWins() {
        val input = JSONObject()
            .put("Ads", category("1", "a.com" to "old", "x.com" to "u"))
            .put("Social", category("2", "a.com" to "new", "s.com" to "u"))
        val byName = ConsentDataConverter.remapCategoryNames(input, mapOf("Ads" to "Other", "Social" to "Other"))
        // Both categories map to Other. a.com takes the later category's URL, the other domains
        // join in first-seen order, and Social's value 2 wins.
        assertEquals("""{"Other":{"value":"2","domains":{"a.com":"new","x.com":"u","s.com":"u"}},"version":"1"}""", byName.toString())

        // "Social" has no mapped priority, so it keeps its name and meets the display name "Social".
        val byPriority = ConsentDataConverter.remapCategoryNamesByPriority(input, mapOf("1" to "Social"))
        assertEquals("""{"Social":{"value":"2","domains":{"a.com":"new","x.com":"u","s.com":"u"}},"version":"1"}""", byPriority.toString())
    }
}
