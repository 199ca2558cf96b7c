// STAND-IN for the native transport core (a native library that is not part of this source).
// A plain Kotlin transport that lets the service run: it connects to the config's server
// (UDP: a one-byte hello datagram that the server must answer; TCP: a connection, packets framed with a
// 2-byte big-endian length), then copies packets both ways between the tun descriptor and the
// server until stop(), counting the bytes. Its events and counters come from what happens.
package com.valronia

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.valronia.model.VpnConfig
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** An event of the core: kind is connecting, connected (address), reconnecting, error, log or debug (message). */
data class TransportCoreEvent(val kind: String, val message: String? = null, val address: String? = null)

data class TransportCoreStats(
    val txBytes: Long,
    val rxBytes: Long,
    val udpKernelDrops: Long,
    val udpInternalDrops: Long,
    val udpBufferGrows: Long,
    val udpRecvBufferBytes: Long,
)

class TransportCore(
    private val tun: ParcelFileDescriptor,
    private val config: VpnConfig,
    private val service: VpnService? = null,
) {
    private val events = ConcurrentLinkedQueue<TransportCoreEvent>()
    @Volatile private var running = true
    @Volatile private var udp: DatagramSocket? = null
    @Volatile private var tcp: Socket? = null
    private val tx = AtomicLong()
    private val rx = AtomicLong()
    // Packets that could not be passed on: larger than the MTU, or the tun refused them.
    private val internalDrops = AtomicLong()
    @Volatile private var recvBufferBytes = 0L

    private val server get() = "${config.serverAddress}:${config.port}"

    /** Blocks until stop() (returns 0) or until the server cannot be reached (returns 1). */
    fun runTransport(fallbackDns: List<String>, carrierAddresses: List<String>): Int {
        events.add(TransportCoreEvent("connecting", "$server over ${if (config.isUdp) "UDP" else "TCP"}"))
        events.add(TransportCoreEvent("debug", "DNS ${fallbackDns.joinToString()}; carrier ${carrierAddresses.joinToString()}"))
        while (running) {
            try {
                connect()
            } catch (e: IOException) {
                closeLink()
                if (!running) return 0
                events.add(TransportCoreEvent("error", "server $server cannot be reached: ${e.message ?: e.javaClass.simpleName}"))
                return 1
            }
            events.add(TransportCoreEvent("connected", "connected to $server", config.address.substringBefore('/')))
            val lost = relay()
            closeLink()
            if (!running) return 0
            events.add(TransportCoreEvent("reconnecting", "link to $server lost: $lost"))
        }
        return 0
    }

    fun stop() {
        running = false
        closeLink()
    }

    fun stats() = TransportCoreStats(tx.get(), rx.get(), 0L, internalDrops.get(), 0L, recvBufferBytes)

    fun pollEvent(): TransportCoreEvent? = events.poll()

    private fun connect() {
        val address = InetSocketAddress(config.serverAddress, config.port)
        if (address.isUnresolved) throw IOException("unknown host ${config.serverAddress}")
        if (config.isUdp) {
            val s = DatagramSocket()
            udp = s
            runCatching { service?.protect(s) }
            s.connect(address)
            s.soTimeout = HANDSHAKE_MS
            s.send(DatagramPacket(ByteArray(1), 1))
            // Any answer shows the server is there; a closed port answers with ICMP (PortUnreachable).
            s.receive(DatagramPacket(ByteArray(MAX_PACKET), MAX_PACKET))
            s.soTimeout = 0
            recvBufferBytes = s.receiveBufferSize.toLong()
        } else {
            val s = Socket()
            tcp = s
            runCatching { service?.protect(s) }
            s.connect(address, HANDSHAKE_MS)
            s.tcpNoDelay = true
            recvBufferBytes = 0L
        }
    }

    /** Copies packets until stop() or a link failure; returns the failure's message. */
    private fun relay(): String {
        val toTun = FileOutputStream(tun.fileDescriptor)
        val failure = AtomicReference<String?>(null)
        val up = thread(name = "transport-up", isDaemon = true) {
            val fromTun = FileInputStream(tun.fileDescriptor)
            val buf = ByteArray(MAX_PACKET)
            val out = tcp?.let { DataOutputStream(it.getOutputStream()) }
            try {
                while (running && failure.get() == null) {
                    if (fromTun.available() <= 0) { Thread.sleep(5); continue }
                    val n = fromTun.read(buf)
                    if (n <= 0) continue
                    if (n > config.mtu) { internalDrops.incrementAndGet(); continue }
                    if (out != null) { out.writeShort(n); out.write(buf, 0, n); out.flush() }
                    else udp!!.send(DatagramPacket(buf, n))
                    tx.addAndGet(n.toLong())
                }
            } catch (e: Exception) {
                failure.compareAndSet(null, e.message ?: e.javaClass.simpleName)
                closeLink()
            }
        }
        val buf = ByteArray(MAX_PACKET)
        try {
            val input = tcp?.let { DataInputStream(it.getInputStream()) }
            while (running && failure.get() == null) {
                val n = if (input != null) {
                    val len = input.readUnsignedShort()
                    input.readFully(buf, 0, len); len
                } else {
                    val p = DatagramPacket(buf, buf.size)
                    udp!!.receive(p); p.length
                }
                if (n < MIN_PACKET) continue // shorter than an IP header: a hello answer arriving late
                try { toTun.write(buf, 0, n); rx.addAndGet(n.toLong()) } catch (e: IOException) { internalDrops.incrementAndGet() }
            }
        } catch (e: Exception) {
            failure.compareAndSet(null, e.message ?: e.javaClass.simpleName)
        }
        closeLink()
        up.join(1000)
        return failure.get() ?: "stopped"
    }

    private fun closeLink() {
        udp?.let { runCatching { it.close() } }
        tcp?.let { runCatching { it.close() } }
    }

    private companion object {
        const val MAX_PACKET = 65535
        const val MIN_PACKET = 20
        const val HANDSHAKE_MS = 3000
    }
}
