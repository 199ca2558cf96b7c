/*
 * Holds subscription, trial and referral state; two flags below are recomputed from it on every
 * read.
 */
package com.valronia.store.models

data class SubscriptionStatus(
    val hasSubscription: Boolean,
    val isActive: Boolean,
    val expiresAt: String?,
    val daysRemaining: Int,
    val tariffDays: Int?,
    val trialUsed: Boolean,
    val referralCode: String,
    val referralCount: Int,
    val referralEarnedDays: Int
) {
    /**
     * Needs an expiry date, so an inactive status with expiresAt null is not expired.
     */
    val isExpired: Boolean get() = expiresAt != null && !isActive
    /**
     * True only while active with daysRemaining of 1, 0 or less.
     */
    val isExpiringSoon: Boolean get() = isActive && daysRemaining <= 1
}
