/*
 * Describes an automatic trial: activation flag, day count, optional expiry and link.
 */
package com.valronia.store.models

data class AutoTrial(
    val activated: Boolean,
    val days: Int,
    val expiresAt: String?,
    val vpnLink: String?
)
