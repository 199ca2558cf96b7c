package com.valronia

import com.valronia.model.VpnConfig

/**
 * Completes a trusted Wi-Fi pause: the policy decides whether the tunnel stops, resumes or stays
 * paused on the trusted network [ssid].
 */
internal fun VpnServiceImpl.pauseTunnelForTrustedWifi(config: VpnConfig, ssid: String) {
    // Both in-progress flags are cleared first, since every branch below ends this pause attempt.
    stopping = false
    trustedPauseInFlight = false
    // The connection is no longer wanted: stop instead of pausing.
    if (!connectionDesired()) {
        pausedByTrustedWifi = false
        stopVpn()
        return
    }

    pausedByTrustedWifi = true
    val hardReservationSupported = TrustedWifiPolicy.canPause(
        config.killSwitch, preEstablishmentLockdownState().second
    )
    // An existing callback is reused; otherwise registration is attempted, and the result feeds
    // the policy.
    val observerRegistered = netCallback != null || registerNetworkCallback()
    when (TrustedWifiPolicy.pauseCompletionAction(
        connectionDesired(), hardReservationSupported, currentNetworkKind(), observerRegistered
    )) {
        TrustedWifiPolicy.PauseCompletionAction.RESUME -> {
            if (!observerRegistered) {
                broadcastLog("Trusted Wi-Fi observer was lost; restoring VPN fail-closed")
            }
            // Resume after 250 ms; the flag is set when the pause lacks hard reservation support
            // or an observer.
            scheduleTrustedResume(250L, !hardReservationSupported || !observerRegistered)
        }
        TrustedWifiPolicy.PauseCompletionAction.RESUME_AFTER_REDACTION -> {
            // Longer 2 s delay than the plain resume's 250 ms.
            scheduleTrustedResume(2000L)
        }
        TrustedWifiPolicy.PauseCompletionAction.STOP -> {
            pausedByTrustedWifi = false
            stopVpn()
        }
        TrustedWifiPolicy.PauseCompletionAction.WAIT -> {
            val shown = showNotification(
                s(R.string.notif_trusted_wifi, ssid.ifBlank { s(R.string.trusted_wifi_unknown) })
            )
            // The return skips the status broadcast, since the VPN is stopping.
            if (!shown) {
                // The paused state cannot be shown without the notification: stop instead.
                pausedByTrustedWifi = false
                stopVpn("Notification permission denied")
                return
            }
            broadcastStatus("waiting_trusted_wifi")
        }
    }
}
