package com.valronia

/** Stops the tunnel when there is no usable wait/active profile. */
fun stopForNoUsableProfile(service: VpnServiceImpl) {
    // Stops the service outright; the tunnel is not restarted here.
    service.stopVpn("No usable active profile")
}
