/*
 * Holds a referral result; message, bonus days and error may be null.
 */
package com.valronia.store.models

data class ReferralResponse(
    val success: Boolean,
    val message: String?,
    val bonusDays: Int?,
    val error: String?
)
