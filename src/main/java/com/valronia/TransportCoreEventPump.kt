package com.valronia

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Dispatches [initialEvents], then polls [core] for events while it is still the service's
 * transport core, backing off from 20 ms up to 250 ms while no event arrives. A failed dispatch of
 * a polled event is logged and polling goes on; any other failure stops the core if it is still
 * the current one.
 */
internal suspend fun CoroutineScope.transportCoreEventPump(
    initialEvents: List<TransportCoreEvent>,
    vpnService: VpnServiceImpl,
    core: TransportCore
) {
    try {
        initialEvents.forEach { event -> vpnService.dispatchTransportCoreEvent(core, event) }

        var delayMs = 0L
        // Identity check: the pump ends once the service holds a different core.
        while (isActive && vpnService.transportCore === core) {
            // Idle back-off doubles 20, 40, 80, 160, then stays at 250 ms; an event resets it, so
            // the next empty poll waits 20 ms again.
            delayMs = if (delayMs == 0L) 20L else (delayMs * 2L).coerceAtMost(250L)
            val event = core.pollEvent()
            if (event == null) {
                delay(delayMs)
                continue
            }
            delayMs = 0L
            try {
                vpnService.dispatchTransportCoreEvent(core, event)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                vpnService.broadcastLog(
                    "WARN: transport event ${event.kind} not handled " +
                        "(${failure.message}) — the tunnel keeps retrying"
                )
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not treated as a dispatcher failure.
        throw cancelled
    } catch (t: Throwable) {
        // A core that was already replaced is left alone.
        if (vpnService.transportCore === core) {
            vpnService.broadcastLog("ERROR: native transport event dispatcher failed (${t.message})")
            // A failure while stopping must not escape the pump.
            runCatching { core.stop() }
        }
    }
}
