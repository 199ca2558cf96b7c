/*
 * Holds a payment check result; subscription, error and message may be null.
 */
package com.valronia.store.models

data class PaymentCheckResponse(
    val success: Boolean,
    val status: String,
    val subscription: SubscriptionInfo?,
    val error: String?,
    val message: String?
)
