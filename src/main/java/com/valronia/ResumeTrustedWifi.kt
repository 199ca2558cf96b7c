/*
 * Clears the trusted Wi-Fi pause state, logs a reason chosen by whether the pause ended while the
 * network was still trusted, then restarts the tunnel with the supplied config.
 */
package com.valronia

import com.valronia.model.VpnConfig

/** Clears pause flags and restarts the tunnel with the given config. */
fun resumeTrustedWifi(service: VpnServiceImpl, resumeEvenIfTrusted: Boolean, config: VpnConfig) {
    service.pausedByTrustedWifi = false
    service.trustedPauseInFlight = false
    VpnServiceImpl.liveTrustedSsid = ""
    service.broadcastLog(
        if (resumeEvenIfTrusted)
            "Trusted Wi-Fi pause is no longer safe — restoring the previous connection"
        else
            "Left trusted Wi-Fi — restoring the previous connection"
    )
    service.startVpn(config)
}
