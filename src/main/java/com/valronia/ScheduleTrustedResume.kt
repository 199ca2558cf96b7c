/*
 * Resumes a tunnel paused for trusted Wi-Fi after a delay, if policy accepts the current network
 * and the service is still paused and wants a connection.
 */
package com.valronia

import com.valronia.model.VpnConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** After a delay, resumes the tunnel paused for trusted Wi-Fi if the current network allows it. */
suspend fun scheduleTrustedResume(
    delayMs: Long,
    service: VpnServiceImpl,
    resumeEvenIfTrusted: Boolean,
) {
    delay(delayMs)
    val current = service.currentNetworkKind()
    if (!TrustedWifiPolicy.shouldResumeAfterDelay(current, resumeEvenIfTrusted)) return
    // Checked after the delay, as pause state can change while waiting.
    if (!service.pausedByTrustedWifi || !service.connectionDesired()) return
    val resumeConfig = service.trustedWaitConfig ?: ProfileStore.activeProfileConfigText(service)
        ?.let { runCatching { VpnConfig.parse(it).also(VpnConfig::validate) }.getOrNull() }
    if (resumeConfig == null) {
        withContext(Dispatchers.Main.immediate) { stopForNoUsableProfile(service) }
        return
    }
    withContext(Dispatchers.Main.immediate) {
        resumeTrustedWifi(service, resumeEvenIfTrusted, resumeConfig)
    }
}
