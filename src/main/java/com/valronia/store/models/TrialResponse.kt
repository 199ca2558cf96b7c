/*
 * Trial request result: a success flag plus an optional message, vpnLink, subscription info and
 * error text.
 */
package com.valronia.store.models

data class TrialResponse(
    val success: Boolean,
    val message: String?,
    val vpnLink: String?,
    val subscription: SubscriptionInfo?,
    val error: String?
)
