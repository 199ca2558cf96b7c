package com.valronia

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the underlying (non-VPN) networks: records their signatures, tracks the current one,
 * reports network switches and re-evaluates trusted Wi-Fi.
 *
 * With [bestMatching] each available network becomes the current one. Otherwise every available
 * network is kept in the underlying set, and the current one is replaced only when it is no longer
 * in that set; when it is lost, another network from the set takes its place.
 */
class UnderlyingNetworkCallback(
    private val cm: ConnectivityManager,
    private val vpnService: VpnServiceImpl,
    private val bestMatching: Boolean
) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // A network whose capabilities are already unavailable is ignored.
            val caps = cm.getNetworkCapabilities(network) ?: return
            // Never follow the VPN's own network.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            val kind = vpnService.classifyNetwork(caps)
            val trusted = kind == TrustedWifiPolicy.NetworkKind.TRUSTED_WIFI
            // Recorded for every non-VPN network, in both modes; onLost removes it again.
            vpnService.networkSignatures[network] = vpnService.physicalNetworkSignature(cm, network)
            val cur = vpnService.currentNetwork
            if (bestMatching) {
                vpnService.currentNetwork = network
                // No switch is reported for the first network, the same network again, or trusted
                // Wi-Fi.
                if (cur != null && cur != network && !trusted) {
                    vpnService.switchedNetwork("Network changed")
                }
                vpnService.reevaluateTrustedWifi(caps)
                return
            }
            vpnService.underlyingNets.add(network)
            // The current network stays while it is still in the set; a new one takes over only
            // when there is none or it was dropped.
            if (cur == null || cur !in vpnService.underlyingNets) {
                vpnService.currentNetwork = network
                if (cur != null && !trusted) {
                    vpnService.switchedNetwork("Network changed")
                }
            }
            // Trusted Wi-Fi is re-evaluated only for the network that is now current.
            if (network == vpnService.currentNetwork) {
                vpnService.reevaluateTrustedWifi(caps)
            }
        }

        // Re-evaluates trusted Wi-Fi for non-VPN networks as the policy allows; the underlying
        // network state is only refreshed when the network is not trusted Wi-Fi.
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                TrustedWifiPolicy.shouldEvaluateCallback(network == vpnService.currentNetwork)
            ) {
                val trusted = vpnService.classifyNetwork(caps) ==
                    TrustedWifiPolicy.NetworkKind.TRUSTED_WIFI
                vpnService.reevaluateTrustedWifi(caps)
                // Trusted Wi-Fi networks get only the re-evaluation, not an underlying state
                // change.
                if (!trusted) {
                    vpnService.underlyingNetworkStateChanged(cm, network, "Network capabilities changed")
                }
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            // Unlike the other callbacks, no VPN or current-network check is made here.
            vpnService.underlyingNetworkStateChanged(cm, network, "Network link properties changed")
        }

        override fun onLost(network: Network) {
            vpnService.networkSignatures.remove(network)
            if (!bestMatching) vpnService.underlyingNets.remove(network)
            if (network == vpnService.currentNetwork) {
                // Without best matching, fall back to any other network still in the set.
                vpnService.currentNetwork = if (bestMatching) null else synchronized(vpnService.underlyingNets) {
                    vpnService.underlyingNets.firstOrNull()
                }
                // Reported even when no replacement was found.
                vpnService.switchedNetwork("Network lost")
                // Skipped when the replacement's capabilities are already unavailable.
                vpnService.currentNetwork?.let { replacement ->
                    cm.getNetworkCapabilities(replacement)?.let(vpnService::reevaluateTrustedWifi)
                }
            }
        }
    }
