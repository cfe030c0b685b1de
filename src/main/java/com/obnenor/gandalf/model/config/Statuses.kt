/*
 * Maps the subscription, in-app and authorization statuses to the strings that Targeting compares.
 * Each fromValue matches case-sensitively and falls back to a fixed value, so null or unknown
 * input gives INACTIVE, NEVER_PURCHASED or UNKNOWN instead of failing.
 */
package com.obnenor.gandalf.model.config

enum class SubscriptionState(val stringValue: String) {
    ACTIVE("active"),
    INACTIVE("inactive");

    companion object {
        fun fromValue(value: String?): SubscriptionState = values().firstOrNull { it.stringValue == value } ?: INACTIVE
    }
}

enum class InAppStatus(val stringValue: String) {
    NEVER_PURCHASED("never_purchased"),
    PURCHASED("purchased");

    companion object {
        fun fromValue(value: String?): InAppStatus = values().firstOrNull { it.stringValue == value } ?: NEVER_PURCHASED
    }
}

enum class AuthorizationStatus(val stringValue: String) {
    UNKNOWN("unknown"),
    AUTHORIZED("authorized"),
    NOT_AUTHORIZED("not_authorized");

    companion object {
        fun fromValue(value: String?): AuthorizationStatus = values().firstOrNull { it.stringValue == value } ?: UNKNOWN
    }
}
