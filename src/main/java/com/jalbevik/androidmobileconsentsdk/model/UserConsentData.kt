package com.jalbevik.androidmobileconsentsdk.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Consent data stored for a user, with its serialized snake_case keys.
 *
 * `userId` and `domain` are never null and default to an empty string;
 * every other property is optional and defaults to null.
 */
data class UserConsentData(
    @c_2("user_site_id") val userSiteId: String? = null,
    @c_2("user_id") val userId: String = "",
    @c_2("user_preferences") val userPreferences: String? = null,
    @c_2("domain") val domain: String = "",
    @c_2("financial_program") val financialProgram: String? = null,
    @c_2("cross_domain") val crossDomain: Boolean? = null,
    @c_2("cookie_date") val cookieDate: Long? = null,
    @c_2("optout_domains") val optoutDomains: String? = null,
    @c_2("consent_categories") val consentCategories: String? = null,
    @c_2("site") val site: String? = null,
    @c_2("cookie_expiry") val cookieExpiry: Long? = null,
    @c_2("is_gpc_honored") val isGpcHonored: Boolean? = null,
    @c_2("ccpa_cookie") val ccpaCookie: String? = null,
    @c_2("account_id") val accountId: String? = null,
    @c_2("pop_time") val popTime: String? = null,
)
