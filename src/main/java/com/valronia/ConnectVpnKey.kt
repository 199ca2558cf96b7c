/*
 * Fetches or creates the account's VPN key, resolves its link, and imports the resolved key as a
 * profile before reloading the profile list.
 */
package com.valronia

import com.valronia.store.StoreRepository

internal suspend fun MainActivity.connectVpnKey(repo: StoreRepository) {
        try {
            val result = repo.getOrCreateVpnKey()
            // A failed result, a blank link or a blank resolved key ends the call quietly, and any
            // exception is caught and dropped.
            if (result.success) {
                val vpnLink = result.vpnLink
                if (!vpnLink.isNullOrBlank()) {
                    val realKey = repo.resolveVpnLink(vpnLink)
                    if (!realKey.isNullOrBlank()) {
                        ProfileStore.importFromKeyUrl(this@connectVpnKey, realKey)
                        runOnUiThread { loadProfiles() }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
