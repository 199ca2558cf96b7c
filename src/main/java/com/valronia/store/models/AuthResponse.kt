/*
 * Carries an authentication reply, with nullable token, user, account id and trial details.
 */
package com.valronia.store.models

/**
 * Only trialBlocked has a default, false, when not passed.
 */
data class AuthResponse(
    val success: Boolean,
    val token: String?,
    val user: UserInfo?,
    val accountId: String?,
    val created: Boolean,
    val showReferralOffer: Boolean,
    val autoTrial: AutoTrial?,
    val error: String?,
    val message: String?,
    val trialBlocked: Boolean = false
)
