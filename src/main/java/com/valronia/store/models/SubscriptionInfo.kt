/*
 * Pairs a nullable expiry string with a non-null count of remaining days.
 */
package com.valronia.store.models

data class SubscriptionInfo(
    val expiresAt: String?,
    val daysRemaining: Int
)
