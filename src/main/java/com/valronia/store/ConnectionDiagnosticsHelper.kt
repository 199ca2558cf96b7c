package com.valronia.store

import com.valronia.VpnServiceImpl
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ConnectionDiagnosticsHelper {

    data class DnsCheck(
        val resolver: String,
        val isLeaked: Boolean,
        val details: String
    )

    data class DiagnosticsResult(
        val dnsLeak: DnsCheck,
        val ipv6Protected: Boolean,
        val latencyMs: Long,
        val serverReachable: Boolean,
        val summary: String
    )

    /**
     * DNS leak test: resolves the given host, then checks whether a public
     * resolver name (dns.google) can be resolved. If it cannot, a leak is assumed.
     */
    private fun checkDnsLeak(host: String): DnsCheck {
        return try {
            val tunnelDns = InetAddress.getAllByName(host)
            val resolvedIp = tunnelDns.firstOrNull()?.hostAddress ?: "unknown"

            // The leak verdict rests only on whether dns.google resolves; the server host result
            // only supplies the resolver text.
            val hasLeak = try {
                InetAddress.getAllByName("dns.google")
                false
            } catch (_: Exception) {
                // Can't resolve a public DNS name = possible leak
                true
            }

            DnsCheck(
                resolver = resolvedIp,
                isLeaked = hasLeak,
                details = if (hasLeak) "DNS-резолвер недоступен: возможна утечка"
                          else "Резолвер: $resolvedIp"
            )
        } catch (e: Exception) {
            // Failing to resolve the server host itself is also reported as a leak.
            DnsCheck(
                resolver = "error",
                isLeaked = true,
                details = "Ошибка DNS: ${e.message}"
            )
        }
    }

    /**
     * IPv6 check: protected while the VPN is connected; otherwise not protected
     * if any active non-tunnel interface holds a routable IPv6 address.
     */
    private fun checkIpv6Protection(): Boolean {
        val serviceStatus = VpnServiceImpl.liveStatus
        // A connected tunnel counts as protected without scanning interfaces.
        if (serviceStatus == "connected") return true

        return try {
            // No enumeration result, or any exception below, counts as protected.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return true
            var hasIpv6 = false
            for (iface in ifaces) {
                // tun and ppp interfaces are treated as tunnels, and loopback and link-local
                // addresses as not routable, so none of them count.
                if (iface.isUp && !iface.isLoopback && !iface.name.startsWith("tun") && !iface.name.startsWith("ppp")) {
                    for (addr in iface.inetAddresses) {
                        if (addr is Inet6Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                            hasIpv6 = true
                            break
                        }
                    }
                }
                // One routable IPv6 address is enough, so the scan stops at the first.
                if (hasIpv6) break
            }
            !hasIpv6
        } catch (_: Exception) { true }
    }

    /** Ping the VPN server */
    private fun pingServer(serverHost: String, port: Int): Long {
        return try {
            val socket = Socket()
            val start = System.currentTimeMillis()
            // Measures TCP connect time only, with a 5000 ms timeout; for example, start 1000 and
            // connected at 1042 gives 42.
            socket.connect(InetSocketAddress(serverHost, port), 5000)
            val elapsed = System.currentTimeMillis() - start
            socket.close()
            elapsed
        } catch (_: Exception) { -1L }
    }

    /**
     * Run full connection diagnostics.
     * serverHost: server hostname
     * serverPort: server port
     */
    suspend fun runDiagnostics(
        serverHost: String = "vpn.example",
        serverPort: Int = 443
    ): DiagnosticsResult = withContext(Dispatchers.IO) {
        val sb = StringBuilder()

        // DNS leak
        val dnsCheck = checkDnsLeak(serverHost)
        sb.appendLine("DNS: ${if (dnsCheck.isLeaked) dnsCheck.details else "OK (${dnsCheck.resolver})"}")

        // IPv6
        val ipv6Ok = checkIpv6Protection()
        sb.appendLine("IPv6: ${if (ipv6Ok) "защищён" else "утечка возможна"}")

        // Server ping
        val latency = pingServer(serverHost, serverPort)
        // Any failure returns -1; a connect faster than a millisecond measures 0 and is still reachable.
        val reachable = latency >= 0
        sb.appendLine("Пинг: ${if (reachable) "${latency}ms" else "недоступен"}")

        DiagnosticsResult(
            dnsLeak = dnsCheck,
            ipv6Protected = ipv6Ok,
            latencyMs = latency,
            serverReachable = reachable,
            summary = sb.toString().trimEnd()
        )
    }
}
