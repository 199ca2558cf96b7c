// STAND-IN for the device's tun interface under Robolectric, which has none: VpnService.Builder's
// address/route/DNS calls need Android's libcore and establish() needs the system's VPN service.
// This shadow records what the service set and establish() hands out one end of a connected pair
// of loopback UDP sockets (packet-oriented like a tun) as the interface's descriptor; the other
// end (Tunnel.apps) stands for the apps whose traffic enters and leaves the tunnel.
// Use: @Config(shadows = [ShadowVpnServiceBuilder::class]).
package com.valronia.stubs

import android.app.ActivityThread
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dns = mutableListOf<String>()
    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()
    private var mtu = 0
    private var session: String? = null

    /** What one establish() set up, and the apps' end of its interface. */
    class Tunnel(
        val addresses: List<String>,
        val routes: List<String>,
        val dns: List<String>,
        val mtu: Int,
        val session: String?,
        val allowedApps: List<String>,
        val disallowedApps: List<String>,
        val apps: DatagramChannel,
        internal val device: DatagramChannel,
    ) {
        /** A packet sent by an app into the tunnel. */
        fun send(packet: ByteArray) { apps.write(ByteBuffer.wrap(packet)) }

        /** The next packet the tunnel delivers to the apps, or null after [timeoutMs]. */
        fun receive(timeoutMs: Long): ByteArray? {
            val buf = ByteBuffer.allocate(65535)
            val until = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < until) {
                if (apps.receive(buf) != null) return buf.array().copyOf(buf.position())
                Thread.sleep(5)
            }
            return null
        }

        fun close() { runCatching { apps.close() }; runCatching { device.close() } }
    }

    /**
     * Addresses and prefix lengths are not checked here, unlike Android, which throws
     * IllegalArgumentException for invalid ones, as it also does in addRoute and addDnsServer.
     */
    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"; return builder
    }
    @Implementation protected fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addAddress(address.hostAddress!!, prefixLength)

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"; return builder
    }
    @Implementation protected fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addRoute(address.hostAddress!!, prefixLength)

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder { dns += address; return builder }
    @Implementation protected fun addDnsServer(address: InetAddress): VpnService.Builder = addDnsServer(address.hostAddress!!)

    /**
     * Any value is kept here, unlike Android, which throws IllegalArgumentException for an MTU
     * that is not positive.
     */
    @Implementation protected fun setMtu(value: Int): VpnService.Builder { mtu = value; return builder }
    @Implementation protected fun setSession(value: String): VpnService.Builder { session = value; return builder }

    // As on a device, an app that is not installed is refused.
    @Implementation protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        // Allowed and disallowed apps may be mixed here, unlike Android, which throws
        // UnsupportedOperationException once the other list is used.
        installed(packageName); allowed += packageName; return builder
    }
    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        installed(packageName); disallowed += packageName; return builder
    }

    /**
     * This always returns one end of a connected loopback UDP socket pair, never null, unlike
     * Android, which returns a tun descriptor, or null when the app is not prepared for VPN.
     */
    @Implementation protected fun establish(): ParcelFileDescriptor? {
        val device = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val apps = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        device.connect(apps.localAddress)
        apps.connect(device.localAddress)
        apps.configureBlocking(false)
        val tunnel = Tunnel(addresses.toList(), routes.toList(), dns.toList(), mtu, session,
            allowed.toList(), disallowed.toList(), apps, device)
        tunnels += tunnel
        last = tunnel
        return ParcelFileDescriptor(descriptorOf(device))
    }

    private fun installed(packageName: String) {
        ActivityThread.currentApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    companion object {
        /** The tunnel of the latest establish(). */
        @Volatile @JvmStatic var last: Tunnel? = null
        private val tunnels = CopyOnWriteArrayList<Tunnel>()

        /** Closes every socket handed out (ParcelFileDescriptor.close cannot under Robolectric). */
        @JvmStatic fun reset() {
            tunnels.forEach { it.close() }
            tunnels.clear()
            last = null
        }

        // The JDK gives no public way to a socket's descriptor: read the channel's field through Unsafe.
        private fun descriptorOf(channel: DatagramChannel): FileDescriptor {
            val field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            val unsafe = field.get(null) as sun.misc.Unsafe
            val offset = unsafe.objectFieldOffset(channel.javaClass.getDeclaredField("fd"))
            return unsafe.getObject(channel, offset) as FileDescriptor
        }
    }
}
