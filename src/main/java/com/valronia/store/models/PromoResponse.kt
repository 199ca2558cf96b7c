/*
 * Holds a promo result with nullable bonus days and new expiry string.
 */
package com.valronia.store.models

data class PromoResponse(
    val success: Boolean,
    val message: String?,
    val bonusDays: Int?,
    val newExpiresAt: String?,
    val error: String?
)
