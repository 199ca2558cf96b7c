/*
 * Holds a payment creation result; payment URL and order id may be null.
 */
package com.valronia.store.models

data class PaymentCreateResponse(
    val success: Boolean,
    val paymentUrl: String?,
    val orderId: String?,
    val error: String?,
    val message: String?
)
