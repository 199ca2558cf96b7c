/*
 * Runs VpnServiceImpl under Robolectric, with ShadowVpnServiceBuilder in place of the platform
 * tunnel builder and a local UDP echo socket acting as the server. A receiver registered at
 * construction collects the status, stats and log broadcasts. waitFor pumps the main looper until
 * a condition holds, and every service built is destroyed after the test. The cases cover traffic
 * then disconnect, an unreachable server, per-app and LAN routing with the kill switch, pausing on
 * trusted Wi-Fi, and the opt-in connect at boot.
 */
package com.valronia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.net.wifi.WifiInfo
import android.os.Looper
import com.valronia.model.VpnConfig
import com.valronia.store.AuthManager
import com.valronia.stubs.ShadowVpnServiceBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Receiver calls append to these lists while waitFor reads them; copy-on-write lets those
     * reads iterate without locks.
     */
    private val statuses = CopyOnWriteArrayList<Intent>()
    private val stats = CopyOnWriteArrayList<Intent>()
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Port 0 picks a free port, bound to loopback; config() uses it as the server port.
     */
    private val echo = DatagramSocket(0, InetAddress.getLoopbackAddress())

    init {
        // A UDP server that answers every datagram with itself.
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(65535), 65535)
            // The length is reset before each receive because receive shrinks it to the last
            // datagram's size. The packet keeps the sender's address, so the send returns the
            // datagram to the sender. runCatching keeps the loop going after an error until
            // close() sets isClosed.
            while (!echo.isClosed) runCatching { p.length = 65535; echo.receive(p); echo.send(p) }
        }
        // Routes the three actions into their lists; a log broadcast must carry a "line" extra, or
        // the !! throws.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action) {
                    VpnServiceImpl.ACTION_STATUS -> statuses += i
                    VpnServiceImpl.ACTION_STATS -> stats += i
                    VpnServiceImpl.ACTION_LOG -> logs += i.getStringExtra("line")!!
                }
            }
        }, IntentFilter().apply {
            addAction(VpnServiceImpl.ACTION_STATUS); addAction(VpnServiceImpl.ACTION_STATS); addAction(VpnServiceImpl.ACTION_LOG)
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    private val services = ArrayList<ServiceController<VpnServiceImpl>>()

    // A service left running would go on into the next test; destroying it ends its coroutines.
    @After fun tearDown() { services.forEach { it.destroy() }; echo.close(); ShadowVpnServiceBuilder.reset() }

    private fun config(port: Int = echo.localPort, udp: Boolean = true, killSwitch: Boolean = false) =
        VpnConfig("127.0.0.1", port, udp, "10.8.0.2/32", listOf("10.8.0.1"), 1400, killSwitch)

    private fun connect(cfg: VpnConfig): VpnServiceImpl {
        // The controller is added to services before any command is sent, so tearDown destroys the
        // service even if the test fails.
        val service = Robolectric.buildService(VpnServiceImpl::class.java).create().also { services += it }.get()
        service.onStartCommand(Intent(app, VpnServiceImpl::class.java).setAction(VpnServiceImpl.ACTION_CONNECT)
            .putExtra("config", cfg), 0, 1)
        return service
    }

    private fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // On timeout the message lists every status and log line seen, to show where the run
            // stalled.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; statuses=${statuses.map { it.getStringExtra("status") }} log=$logs" }
            // idleFor advances the looper clock by 20 ms so delayed main-thread posts run; the
            // sleep gives the service's other threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun lastStatus() = statuses.lastOrNull()?.getStringExtra("status")

    @Test
    fun connectCarriesTrafficThenDisconnects() {
        val service = connect(config())
        waitFor("connected") { lastStatus() == "connected" }
        assertEquals("10.8.0.2", statuses.last().getStringExtra("ip"))
        val tunnel = ShadowVpnServiceBuilder.last!!
        assertEquals(listOf("10.8.0.2/32"), tunnel.addresses)
        // Without allow_lan a single default route sends all traffic into the tunnel.
        assertEquals(listOf("0.0.0.0/0"), tunnel.routes)
        assertEquals(listOf("10.8.0.1"), tunnel.dns)

        // A packet from an app crosses to the server and its answer comes back into the tunnel.
        val packet = ByteArray(300) { it.toByte() }
        // Acts as an app writing into the tunnel. The echo socket returns the datagram, so the
        // same 300 bytes must come back within 5 s.
        tunnel.send(packet)
        assertArrayEquals(packet, tunnel.receive(5_000))
        // The stats broadcasts can lag behind the traffic, so the test waits until one shows at
        // least 300 bytes each way.
        waitFor("counters") { stats.any { it.getLongExtra("totalUp", 0) >= 300 && it.getLongExtra("totalDown", 0) >= 300 } }
        assertTrue(VpnServiceImpl.isRunning)

        // A second command with startId 2 on the same instance asks it to disconnect.
        service.onStartCommand(Intent(app, VpnServiceImpl::class.java).setAction(VpnServiceImpl.ACTION_DISCONNECT), 0, 2)
        waitFor("disconnected") { lastStatus() == "disconnected" }
        assertFalse(VpnServiceImpl.isRunning)
        assertEquals("disconnected", VpnServiceImpl.liveStatus)
    }

    @Test
    fun unreachableServerEndsInError() {
        // Binds a free port and closes it at once, leaving a port with nothing listening. udp =
        // false makes the service try TCP there, which fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        connect(config(port = closedPort, udp = false))
        waitFor("error") { lastStatus() == "error" }
        assertTrue(statuses.last().getStringExtra("error")!!.contains("cannot be reached"))
        assertFalse(VpnServiceImpl.isRunning)
    }

    @Test
    fun routingSettingsReachTheBuilder() {
        // Only the browser is installed. com.example.gone is not, so it must be reported in the
        // log instead of reaching the builder.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        app.getSharedPreferences("app_state", 0).edit().putString("per_app_mode", "exclude")
            .putStringSet("per_app_list", setOf("com.example.browser", "com.example.gone"))
            .putBoolean("allow_lan", true).commit()
        connect(config(killSwitch = true))
        waitFor("connected") { lastStatus() == "connected" }
        val tunnel = ShadowVpnServiceBuilder.last!!
        assertEquals(listOf("com.example.browser"), tunnel.disallowedApps)
        assertTrue(logs.any { "com.example.gone" in it })
        // LAN ranges stay outside the tunnel, everything else goes in.
        assertFalse("0.0.0.0/0" in tunnel.routes)
        assertTrue("11.0.0.0/8" in tunnel.routes && "8.0.0.0/7" in tunnel.routes && "192.169.0.0/16" in tunnel.routes)
        assertFalse(tunnel.routes.any { it.startsWith("10.") || it.startsWith("192.168.") })
        // The kill switch is asked for, but a split tunnel cannot hold it: the user is told.
        assertTrue(logs.contains(app.getString(R.string.kill_switch_split_ignored)))
    }

    @Test
    fun trustedWifiPausesAndResumes() {
        // Trusted SSIDs are stored one per line.
        app.getSharedPreferences("app_state", 0).edit().putBoolean("trusted_wifi_enabled", true)
            .putString("trusted_wifi_ssids", "Cafe\nHomeNet").commit()
        val service = connect(config())
        waitFor("connected") { lastStatus() == "connected" }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork!!
        // Wi-Fi capabilities carrying the SSID's bytes in a WifiInfo, or cellular capabilities
        // when ssid is null.
        fun caps(ssid: String?) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (ssid != null) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            if (ssid != null) shadowOf(it).setTransportInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
        }
        // The service has registered exactly one network callback; the test calls it directly in
        // place of the system.
        val callback = shadowOf(cm).networkCallbacks.single()

        // The capabilities are stored for net before onAvailable fires, so they are already in
        // place when the service handles it.
        shadowOf(cm).setNetworkCapabilities(net, caps("HomeNet"))
        callback.onAvailable(net)
        waitFor("waiting_trusted_wifi") { lastStatus() == "waiting_trusted_wifi" }
        assertTrue(service.pausedByTrustedWifi)
        assertEquals("HomeNet", VpnServiceImpl.liveTrustedSsid)

        // Switching to cellular must end the trusted-Wi-Fi pause and reconnect.
        shadowOf(cm).setNetworkCapabilities(net, caps(null))
        callback.onCapabilitiesChanged(net, caps(null))
        waitFor("connected again") { lastStatus() == "connected" }
        assertFalse(service.pausedByTrustedWifi)
    }

    @Test
    fun bootAutoConnectIsOptIn() {
        // Connecting at boot needs saved credentials and a profile; this profile points at the
        // echo port.
        AuthManager.saveAuth(app, "token-1", "acc-1")
        ProfileStore.add(app, "Home", "[qeli]\nserver = 127.0.0.1\nport = ${echo.localPort}\n")
        // A null prepare result means VPN permission is already granted, so only the boot setting
        // decides whether the service starts.
        ShadowVpnService.setPrepareResult(null)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

        BootReceiver().onReceive(app, boot)
        // With auto_connect_boot unset, boot starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        app.getSharedPreferences("app_state", 0).edit().putBoolean("auto_connect_boot", true).commit()
        BootReceiver().onReceive(app, boot)
        val started = shadowOf(app).nextStartedService
        assertNotNull(started)
        assertEquals(VpnServiceImpl.ACTION_CONNECT, started.action)
        // The config in the started intent is built from the saved profile, so its port is the
        // echo port.
        @Suppress("DEPRECATION")
        assertEquals(echo.localPort, (started.getSerializableExtra("config") as VpnConfig).port)
    }
}
