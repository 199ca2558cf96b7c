/*
 * Runs one native transport generation beside a child stats collector and never returns normally:
 * afterwards it throws a stored fatal error first, then cancellation, then a nonzero-code error,
 * else a plain stop error.
 */
package com.valronia

import com.valronia.model.VpnConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs a native transport generation until it stops or fails. */
suspend fun CoroutineScope.runNativeTransport(
    core: TransportCore,
    fallbackDns: List<String>,
    carrierAddresses: List<String>,
    service: VpnServiceImpl,
    config: VpnConfig,
): Nothing {
    val statsJob = launch { collectTransportStats(core, service, config) }
    val rc: Int
    try {
        rc = core.runTransport(fallbackDns, carrierAddresses)
    } finally {
        // Cancelled in finally so the collector stops even when the run throws.
        statsJob.cancel()
    }
    service.nativeFatalError?.let {
        service.nativeFatalError = null
        throw it
    }
    if (!isActive) throw CancellationException("VPN service stopped")
    if (rc != 0) error("native transport generation failed (rc=$rc)")
    error("native transport generation stopped")
}
