/*
 * Holds one profile's connection settings and builds them from text. parse scans the lines, keeps
 * key/value pairs found inside a [qeli] section and fills defaults for missing keys. validate then
 * rejects values that cannot be connected to. parse itself checks only that the section exists and
 * that the transport is known. An unset server or port therefore survives parsing as an empty
 * string or 0 and is caught later by validate.
 */
package com.valronia.model

import java.io.Serializable

/**
 * A profile's connection settings, read from its INI-like `[qeli]` text:
 *
 *     [qeli]
 *     server = vpn.example.test
 *     port = 443
 *     transport = udp          (udp or tcp)
 *     address = 10.8.0.2/32    (the tunnel's own address)
 *     dns = 1.1.1.1, 9.9.9.9
 *     mtu = 1400
 *     kill_switch = true
 *
 * Keys are case-insensitive; `#` and `;` start a comment. Travels as the service's `config` extra.
 */
data class VpnConfig(
    val serverAddress: String,
    val port: Int,
    val isUdp: Boolean,
    val address: String,
    val dns: List<String>,
    val mtu: Int,
    val killSwitch: Boolean,
) : Serializable {

    /** Throws IllegalArgumentException for a config that cannot be connected to. */
    fun validate() {
        // A config that still carries PLACEHOLDER_SERVER counts as unset, just like a blank one.
        require(serverAddress.isNotBlank() && serverAddress != PLACEHOLDER_SERVER) { "server is not set" }
        require(port in 1..65535) { "port $port is out of range" }
        require(mtu in 576..9000) { "mtu $mtu is out of range" }
    }

    companion object {
        const val PLACEHOLDER_SERVER = "SERVER_IP_OR_HOST"

        /** Parses a `[qeli]` section; throws IllegalArgumentException when there is none. */
        fun parse(text: String): VpnConfig {
            val values = HashMap<String, String>()
            var inSection = false
            var sawSection = false
            for (raw in text.lines()) {
                // Everything from the first # or ; is dropped, so a value cannot contain either
                // character: "dns = a ; b" keeps only "a".
                val line = raw.substringBefore('#').substringBefore(';').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Any other header ends the section, and a later [qeli] reopens it; a repeated
                    // key overwrites the earlier value.
                    inSection = line.equals("[qeli]", ignoreCase = true)
                    sawSection = sawSection || inSection
                    continue
                }
                if (!inSection) continue
                val eq = line.indexOf('=')
                // Lines without '=' or starting with it are skipped; the key is lowercased, the
                // value keeps its case.
                if (eq <= 0) continue
                values[line.substring(0, eq).trim().lowercase()] = line.substring(eq + 1).trim()
            }
            require(sawSection) { "no [qeli] section" }
            // Only the transport is checked here: anything but udp or tcp, in any case, throws.
            val transport = values["transport"]?.lowercase() ?: "udp"
            require(transport == "udp" || transport == "tcp") { "unknown transport $transport" }
            return VpnConfig(
                serverAddress = values["server"].orEmpty(),
                port = values["port"]?.toIntOrNull() ?: 0,
                isUdp = transport == "udp",
                address = values["address"] ?: "10.8.0.2/32",
                dns = values["dns"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
                mtu = values["mtu"]?.toIntOrNull() ?: 1400,
                killSwitch = values["kill_switch"]?.toBooleanStrictOrNull() ?: false,
            )
        }
    }
}
