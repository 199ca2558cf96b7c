/*
 * Holds a referral code with its count, earned days and referral maximum.
 */
package com.valronia.store.models

data class ReferralStatus(
    val referralCode: String,
    val referralCount: Int,
    val referralEarnedDays: Int,
    val maxReferrals: Int
)
