package com.valronia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.valronia.model.VpnConfig
import com.valronia.store.AuthManager

/**
 * Optional auto-connect after the device boots. Off by default and fully opt-in: with the setting
 * disabled, or without a logged-in session / usable active profile, nothing happens.
 *
 * The VPN service extras are rebuilt from the persisted active profile.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("auto_connect_boot", false)) return

        if (!AuthManager.isLoggedIn(context)) return
        val configText = ProfileStore.activeProfileConfigText(context) ?: return
        // A profile that fails to parse or validate yields null and skips auto-connect without
        // error.
        val config = runCatching { VpnConfig.parse(configText).apply { validate() } }.getOrNull() ?: return
        // A blank or placeholder server address is not a usable profile.
        if (config.serverAddress.isBlank() || config.serverAddress == VpnConfig.PLACEHOLDER_SERVER) return

        // Skip while VPN consent is still pending; the user can open the app and tap Connect.
        val consentReady = runCatching {
            // prepare returns null only once VPN consent is granted; an exception counts as not
            // ready.
            VpnService.prepare(context) == null
        }.getOrDefault(false)
        if (!consentReady) return

        val connect = Intent(context, VpnServiceImpl::class.java).apply {
            action = VpnServiceImpl.ACTION_CONNECT
            putExtra("config", config)
        }
        // A failed service start is swallowed so the boot broadcast never crashes the receiver.
        runCatching { context.startForegroundService(connect) }
    }
}
