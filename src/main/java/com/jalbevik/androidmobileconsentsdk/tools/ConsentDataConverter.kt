package com.jalbevik.androidmobileconsentsdk.tools

import com.newrelic.agent.android.instrumentation.Instrumented
import com.jalbevik.androidmobileconsentsdk.TALogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts consent data between different formats:
 * - **Compact format** (`optoutDomains`): `{"categoryName": {"value":"0","domains":{...}}, "version":"1"}`
 * - **Web format** (`webPrefs`): `{"categoryName": {"value":"0","domains":[{domain:"opt-out-url"}]}}`
 */
@Instrumented
object ConsentDataConverter {

    /**
     * Mutates and returns the same object passed in, so callers that skip copying (the empty-map
     * early returns) modify their input; an existing "version" is never overwritten.
     */
    private fun ensureOptoutDomainsVersion(optoutDomains: JSONObject): JSONObject {
        if (!optoutDomains.has("version")) {
            optoutDomains.put("version", "1")
        }
        return optoutDomains
    }

    /**
     * Apply categoryPriorities to optoutDomains.
     * The optoutDomains format should be:
     * ```
     * {"Category Name": {"value": "<priority>", "domains": {"domain.com": "url"}}, "version":"1"}
     * ```
     *
     * @param optoutDomains The existing optoutDomains JSON object
     * @param categoryPriorities Map of category display name to consent priority string
     * @return Updated optoutDomains JSONObject with overridden priority values
     */
    fun applyCategoryPriorities(
        optoutDomains: JSONObject,
        categoryPriorities: Map<String, String>
    ): JSONObject {
        // With no priorities the input is returned as is, not copied, unlike the main path below.
        if (categoryPriorities.isEmpty()) return ensureOptoutDomainsVersion(optoutDomains)

        // Deep copy through a string round trip, so the caller's object and its nested category
        // objects are left untouched.
        val updated = JSONObject(optoutDomains.toString())
        val keys = updated.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key == "version") continue
            val category = updated.optJSONObject(key) ?: continue
            // Categories with no matching priority keep their current "value"; priority keys
            // naming no category are ignored.
            val newPriority = categoryPriorities[key] ?: continue
            category.put("value", newPriority)
        }
        return ensureOptoutDomainsVersion(updated)
    }

    /**
     * Keep in each category of optoutDomains only the domains that the tracker detector
     * observed for that category.
     *
     * @param optoutDomains The optoutDomains to filter
     * @param trackerDomainsByCategory Domains observed by the TrackerDetector, keyed by categoryName
     * @return Filtered optoutDomains JSONObject
     */
    fun filterOptoutDomainsByTrackerDomains(
        optoutDomains: JSONObject,
        trackerDomainsByCategory: Map<String, Set<String>>
    ): JSONObject {
        // An empty map means no filtering at all, whereas a non-empty map that lacks a category
        // empties that category's domains.
        if (trackerDomainsByCategory.isEmpty()) return ensureOptoutDomainsVersion(optoutDomains)

        val filtered = JSONObject()
        val keys = optoutDomains.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key == "version") {
                filtered.put("version", optoutDomains.opt("version"))
                continue
            }
            // Non-object entries other than "version" are dropped from the result.
            val category = optoutDomains.optJSONObject(key) ?: continue
            val domains = category.optJSONObject("domains")
            val trackerDomains = trackerDomainsByCategory[key]

            if (domains != null) {
                val filteredDomains = JSONObject()
                val domainKeys = domains.keys()
                while (domainKeys.hasNext()) {
                    val domain = domainKeys.next()
                    // A category absent from the map has null trackerDomains, so every domain in
                    // it is removed, e.g. {"a.com":"u"} becomes {}.
                    if (trackerDomains?.contains(domain) == true) {
                        filteredDomains.put(domain, domains.optString(domain, ""))
                    }
                }
                // This writes into the category object shared with the input, so the caller's
                // optoutDomains is modified too.
                category.put("domains", filteredDomains)
            }
            filtered.put(key, category)
        }
        return ensureOptoutDomainsVersion(filtered)
    }

    /**
     * Convert compact optoutDomains JSON to a web-format webPrefs string.
     *
     * Compact format domains: `{"domain.com":"url", ...}` (flat JSONObject)
     * Web format domains: `[{"domain.com":"url"}, ...]` (array of single-key objects)
     *
     * @param optoutDomains The compact-format JSON string
     * @return Web-format string, or null if conversion fails
     */
    fun optoutDomainsToWebPrefs(optoutDomains: String?): String? {
        if (optoutDomains.isNullOrBlank()) return null
        return try {
            val compact = JSONObject(optoutDomains)
            val webPrefs = JSONObject()

            val categoryKeys = compact.keys()
            while (categoryKeys.hasNext()) {
                val categoryName = categoryKeys.next()
                // "version" is not carried into webPrefs; webPrefsToOptoutDomains adds it back as
                // "1".
                if (categoryName == "version") continue

                val categoryObj = compact.opt(categoryName)
                if (categoryObj !is JSONObject) continue

                val value = categoryObj.optString("value", "")

                // Convert compact domains object to web-format domains array
                val domainsArray = JSONArray()
                val domainsObj = categoryObj.opt("domains")
                // Any other domains type (missing, string, null) yields an empty array, and then
                // no "domains" key is written.
                when (domainsObj) {
                    is JSONObject -> {
                        // Compact: {"domain.com":"url", ...} -> [{"domain.com":"url"}, ...]
                        val domainKeys = domainsObj.keys()
                        while (domainKeys.hasNext()) {
                            val domain = domainKeys.next()
                            val url = domainsObj.optString(domain, "")
                            val domainEntry = JSONObject()
                            domainEntry.put(domain, url)
                            domainsArray.put(domainEntry)
                        }
                    }
                    is JSONArray -> {
                        // Already in array format, pass through
                        for (i in 0 until domainsObj.length()) {
                            val entry = domainsObj.optJSONObject(i)
                            // Non-object array entries are skipped silently.
                            if (entry != null) domainsArray.put(entry)
                        }
                    }
                }

                val categoryEntry = JSONObject()
                categoryEntry.put("value", value)
                // The web format omits "domains" when empty, while the reverse conversion always
                // writes an empty object.
                if (domainsArray.length() > 0) {
                    categoryEntry.put("domains", domainsArray)
                }
                webPrefs.put(categoryName, categoryEntry)
            }
            webPrefs.toString()
        } catch (e: Exception) {
            // Parse and put errors are logged and turned into null, so callers cannot tell a bad
            // input from a blank one.
            TALogger.e("Failed to convert optoutDomains to webPrefs: ${e.message}")
            null
        }
    }

    /**
     * Remap category names in compact-format optoutDomains using a display-name map.
     * Categories mapped to the same name are merged.
     *
     * @param optoutDomains Source JSONObject with original category names
     * @param categoryNameMap Map of original name -> desired name (missing entries kept as-is)
     * @return New JSONObject with remapped category names
     */
    fun remapCategoryNames(
        optoutDomains: JSONObject,
        categoryNameMap: Map<String, String>
    ): JSONObject {
        if (categoryNameMap.isEmpty()) return ensureOptoutDomainsVersion(optoutDomains)
        val remapped = JSONObject()
        val keys = optoutDomains.keys()
        while (keys.hasNext()) {
            val originalKey = keys.next()
            if (originalKey == "version") {
                remapped.put("version", optoutDomains.opt("version"))
                continue
            }
            val category = optoutDomains.optJSONObject(originalKey) ?: continue
            val newKey = categoryNameMap[originalKey] ?: originalKey
            // Merging happens only when a later key maps to a name already present; otherwise the
            // original category object is stored by reference.
            val existing = remapped.optJSONObject(newKey)
            if (existing == null) {
                remapped.put(newKey, category)
                continue
            }
            // The copy keeps the earlier stored object, which may be the caller's own, from being
            // changed by the merge.
            val existingCopy = JSONObject(existing.toString())
            val domains = category.optJSONObject("domains")
            if (domains != null) {
                val mergedDomains = existingCopy.optJSONObject("domains") ?: JSONObject()
                val domainKeys = domains.keys()
                while (domainKeys.hasNext()) {
                    val domain = domainKeys.next()
                    // On a domain present in both categories, the later category's URL wins.
                    mergedDomains.put(domain, domains.optString(domain, ""))
                }
                existingCopy.put("domains", mergedDomains)
            }
            if (category.has("value")) {
                // The later category's "value" replaces the earlier one, so with iteration order A
                // then B, the merged entry carries B's value.
                existingCopy.put("value", category.optString("value", ""))
            }
            remapped.put(newKey, existingCopy)
        }
        return ensureOptoutDomainsVersion(remapped)
    }

    /**
     * Remap category names in compact-format optoutDomains using a consent priority map.
     * Categories with the same priority are merged into a single entry using the provided display name.
     */
    fun remapCategoryNamesByPriority(
        optoutDomains: JSONObject,
        priorityToName: Map<String, String>
    ): JSONObject {
        if (priorityToName.isEmpty()) return ensureOptoutDomainsVersion(optoutDomains)
        val remapped = JSONObject()
        val keys = optoutDomains.keys()
        while (keys.hasNext()) {
            val originalKey = keys.next()
            if (originalKey == "version") {
                remapped.put("version", optoutDomains.opt("version"))
                continue
            }
            val category = optoutDomains.optJSONObject(originalKey) ?: continue
            // Categories without a "value" use "", so they merge only when the map has an entry
            // for "".
            val priority = category.optString("value", "")
            // A priority with no mapped name keeps the original key, which can collide with a
            // mapped display name and then merge into it.
            val newKey = priorityToName[priority] ?: originalKey
            val existing = remapped.optJSONObject(newKey)
            if (existing == null) {
                remapped.put(newKey, category)
                continue
            }
            val existingCopy = JSONObject(existing.toString())
            val domains = category.optJSONObject("domains")
            if (domains != null) {
                val mergedDomains = existingCopy.optJSONObject("domains") ?: JSONObject()
                val domainKeys = domains.keys()
                while (domainKeys.hasNext()) {
                    val domain = domainKeys.next()
                    mergedDomains.put(domain, domains.optString(domain, ""))
                }
                existingCopy.put("domains", mergedDomains)
            }
            if (category.has("value")) {
                // Merged categories share the same priority by construction, unless the fallback
                // key collided, in which case the later value overwrites.
                existingCopy.put("value", category.optString("value", ""))
            }
            remapped.put(newKey, existingCopy)
        }
        return ensureOptoutDomainsVersion(remapped)
    }

    /**
     * Convert web-format webPrefs string back to compact optoutDomains JSONObject.
     *
     * Web-format domains `[{"domain.com":"url"}, ...]` -> compact `{"domain.com":"url", ...}`
     *
     * @param webPrefs Web-format JSON string to convert
     * @return Compact-format JSONObject, or null if conversion fails
     */
    fun webPrefsToOptoutDomains(webPrefs: String?): JSONObject? {
        if (webPrefs.isNullOrBlank()) return null
        return try {
            val webObj = JSONObject(webPrefs)
            val compact = JSONObject()

            val categoryKeys = webObj.keys()
            while (categoryKeys.hasNext()) {
                val categoryName = categoryKeys.next()
                // Here "version" and other non-object entries are skipped because optJSONObject
                // returns null for them.
                val categoryObj = webObj.optJSONObject(categoryName) ?: continue
                val value = categoryObj.optString("value", "")

                // Convert web-format domains array [{"domain.com":"url"}, ...]
                // to compact flat object {"domain.com":"url", ...}
                val domains = JSONObject()
                val domainsArray = categoryObj.optJSONArray("domains")
                if (domainsArray != null) {
                    for (i in 0 until domainsArray.length()) {
                        val domainEntry = domainsArray.optJSONObject(i)
                        if (domainEntry != null) {
                            val domainKeys = domainEntry.keys()
                            while (domainKeys.hasNext()) {
                                val domain = domainKeys.next()
                                val url = domainEntry.optString(domain, "")
                                // Repeated domains across array entries collapse into one key; the
                                // last URL seen wins.
                                domains.put(domain, url)
                            }
                        }
                    }
                }

                val categoryEntry = JSONObject()
                categoryEntry.put("value", value)
                categoryEntry.put("domains", domains)
                compact.put(categoryName, categoryEntry)
            }
            // Web format carries no version, so the result is always stamped "1" here.
            ensureOptoutDomainsVersion(compact)
        } catch (e: Exception) {
            TALogger.e("Failed to convert webPrefs to optoutDomains: ${e.message}")
            null
        }
    }
}
