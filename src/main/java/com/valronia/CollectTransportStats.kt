/*
 * Samples the transport core once a second until the coroutine is cancelled, the service switches
 * to another core, or a later stats() call throws. Each sample turns byte deltas into per-second
 * rates for broadcastStats and publishes the live totals. UDP counters are compared with the
 * previous sample and with drop baselines, which advance only when a report is logged.
 */
package com.valronia

import android.os.SystemClock

import com.valronia.model.VpnConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Publishes transport throughput once per second and logs the UDP receive buffer and drop counters.
 *
 * The first sample is the baseline for the drop counts. With detailed logging, counter changes are
 * logged at most every 5 s; otherwise drops are warned about once 32 have piled up or 30 s have
 * passed since the last report.
 */
suspend fun CoroutineScope.collectTransportStats(
    core: TransportCore,
    vpnService: VpnServiceImpl,
    config: VpnConfig
) {
    // This first stats() call is not wrapped, so a failure here propagates to the caller.
    var last = core.stats()
    var lastAt = SystemClock.elapsedRealtime()
    var baselineAt = lastAt
    var baselineKernel = last.udpKernelDrops
    var baselineInternal = last.udpInternalDrops
    var readyLogged = false

    while (true) {
        if (!isActive || vpnService.transportCore !== core) break
        delay(1000)

        val s = runCatching { core.stats() }.getOrNull() ?: break
        // dt is clamped to 1 ms to avoid division by zero; for example, 5000 new bytes over 1250
        // ms gives 5000*1000/1250 = 4000 B/s.
        val now = SystemClock.elapsedRealtime(); val dt = (now - lastAt).coerceAtLeast(1)
        VpnServiceImpl.liveBytesUp = s.txBytes; VpnServiceImpl.liveBytesDown = s.rxBytes
        // The deltas are clamped at 0, so a counter that went backwards reports 0 B/s rather than
        // a negative rate.
        vpnService.broadcastStats(((s.txBytes - last.txBytes).coerceAtLeast(0)) * 1000 / dt,
                                ((s.rxBytes - last.rxBytes).coerceAtLeast(0)) * 1000 / dt,
                                s.txBytes, s.rxBytes)

        // Counters went backwards: restart the drop baselines and the ready message.
        if (s.udpKernelDrops < last.udpKernelDrops || s.udpInternalDrops < last.udpInternalDrops ||
            s.udpBufferGrows < last.udpBufferGrows
        ) {
            // Zero baselines make every drop counted since the reset appear in the next report.
            baselineKernel = 0L; baselineInternal = 0L; baselineAt = now; readyLogged = false
        }

        // Whether any UDP counter moved since the previous sample.
        val unchanged = s.udpRecvBufferBytes == last.udpRecvBufferBytes &&
            s.udpKernelDrops == last.udpKernelDrops &&
            s.udpInternalDrops == last.udpInternalDrops &&
            s.udpBufferGrows == last.udpBufferGrows

        val grewSinceLast = s.udpBufferGrows > last.udpBufferGrows
        // The ready message takes priority, so a growth in the same sample is not logged
        // separately.
        if (!readyLogged && s.udpRecvBufferBytes > 0) {
            vpnService.broadcastLog("UDP ready: receive buffer ${s.udpRecvBufferBytes / 1024} KiB")
            readyLogged = true
        } else if (grewSinceLast) {
            vpnService.broadcastLog(
                "UDP receive buffer grew to ${s.udpRecvBufferBytes / 1024} KiB (growths=${s.udpBufferGrows})"
            )
        }

        // These are drop counts since the baseline, not per-second rates.
        val kernelRate = (s.udpKernelDrops - baselineKernel).coerceAtLeast(0L)
        val internalRate = (s.udpInternalDrops - baselineInternal).coerceAtLeast(0L)

        if (vpnService.detailedLog(config)) {
            // unchanged compares only against the previous sample, so a quiet sample logs nothing
            // even after 5 s.
            if (!unchanged && now - baselineAt >= 5_000L) {
                vpnService.broadcastLog(
                    "UDP telemetry: kernel +$kernelRate (${s.udpKernelDrops} total), " +
                        "internal +$internalRate (${s.udpInternalDrops} total), " +
                        "buffer=${s.udpRecvBufferBytes / 1024} KiB, grows=${s.udpBufferGrows}"
                )
                baselineKernel = s.udpKernelDrops
                baselineInternal = s.udpInternalDrops
                baselineAt = now
            }
        } else {
            val totalRate = kernelRate + internalRate
            // With a baseline of 10 drops and 42 now, totalRate is 32 and the warning is logged at
            // once; 5 drops wait until 30 s after baselineAt.
            if (totalRate > 0L && (totalRate >= 32L || now - baselineAt >= 30_000L)) {
                vpnService.broadcastLog(
                    "WARN: UDP packet loss: kernel +$kernelRate (${s.udpKernelDrops} total), " +
                        "internal +$internalRate (${s.udpInternalDrops} total), " +
                        "buffer=${s.udpRecvBufferBytes / 1024} KiB, grows=${s.udpBufferGrows}"
                )
                baselineKernel = s.udpKernelDrops
                baselineInternal = s.udpInternalDrops
                baselineAt = now
            }
        }

        last = s; lastAt = now
    }
}
