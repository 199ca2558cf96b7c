package com.valronia.store.models

/**
 * The account's VPN key (StoreRepository.getOrCreateVpnKey). vpnLink is null when the server sent none.
 */
data class VpnKeyResponse(
    val success: Boolean,
    val vpnLink: String?,
    val hasExistingKey: Boolean,
    val error: String?
)
