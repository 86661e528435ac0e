package com.jalbevik.androidmobileconsentsdk.model

import com.google.gson.annotations.SerializedName

/**
 * Consent data stored for a user, with its serialized snake_case keys.
 *
 * `userId` and `domain` are never null and default to an empty string;
 * every other property is optional and defaults to null.
 */
data class UserConsentData(
    @SerializedName("user_site_id") val userSiteId: String? = null,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_preferences") val userPreferences: String? = null,
    @SerializedName("domain") val domain: String = "",
    @SerializedName("financial_program") val financialProgram: String? = null,
    @SerializedName("cross_domain") val crossDomain: Boolean? = null,
    @SerializedName("cookie_date") val cookieDate: Long? = null,
    @SerializedName("optout_domains") val optoutDomains: String? = null,
    @SerializedName("consent_categories") val consentCategories: String? = null,
    @SerializedName("site") val site: String? = null,
    @SerializedName("cookie_expiry") val cookieExpiry: Long? = null,
    @SerializedName("is_gpc_honored") val isGpcHonored: Boolean? = null,
    @SerializedName("ccpa_cookie") val ccpaCookie: String? = null,
    @SerializedName("account_id") val accountId: String? = null,
    @SerializedName("pop_time") val popTime: String? = null,
)
