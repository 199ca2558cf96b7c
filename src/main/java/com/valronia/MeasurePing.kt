package com.valronia

import com.valronia.model.VpnConfig

/**
 * Измеряет RTT: при активном подключении — до шлюза VPN (UDP или TCP),
 * иначе — через [probe].
 */
internal suspend fun MainActivity.measurePing(cfg: VpnConfig, p: MainActivity.Profile): Long =
    if (isConnected && clientIp.isNotEmpty()) {
        val gateway = gatewayOf(clientIp)
        // UDP configs ping the gateway over UDP; all others use TCP on the config's port.
        if (cfg.isUdp) udpPing(cfg, gateway) else tcpPing(gateway, cfg.port)
    } else {
        probe(p)
    }

/** Измеряет RTT профиля через [probe]. */
internal suspend fun MainActivity.pingProfile(p: MainActivity.Profile): Long =
    probe(p)
