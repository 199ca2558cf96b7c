/*
 * Drives the settings page opened from the main screen. It toggles the controls, closes the page
 * with the back button and reopens it to read the stored values back, while a directly created
 * VpnServiceImpl reads the log level as it changes. Two more tests seed profiles against a
 * loopback listener and a refused port, to check that auto-connect at launch and periodic
 * auto-probing act only when their settings are on.
 */
package com.valronia

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.valronia.model.VpnConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Settings page: values saved and read back, and the settings that change what the app does. */
@RunWith(RobolectricTestRunner::class)
class SettingsJoinTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_state", 0)
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * A port from a socket opened and closed at once, so connects to it are refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After fun tearDown() = listener.close()

    private fun ini(port: Int) = "[qeli]\nserver = 127.0.0.1\nport = $port\ntransport = tcp\n"
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openSettings(a: MainActivity): View {
        a.binding.btnSettings.performClick()
        idle()
        assertEquals(View.VISIBLE, a.binding.viewSettings.visibility)
        return a.supportFragmentManager.findFragmentById(R.id.viewSettings)!!.requireView()
    }

    private fun close(a: MainActivity, v: View) {
        v.findViewById<View>(R.id.btnBack).performClick()
        idle()
        assertEquals(View.GONE, a.binding.viewSettings.visibility)
    }

    @Test
    fun valuesAreReadBackAndTheLogLevelReachesTheService() {
        val a = launch()
        val service = Robolectric.buildService(VpnServiceImpl::class.java).create().get()
        val cfg = VpnConfig.parse(ini(443))
        assertFalse(service.detailedLog(cfg))
        var v = openSettings(a)
        val boxes = listOf(R.id.cbLaunch, R.id.cbBoot, R.id.cbLan, R.id.cbTrustedWifi)
        // Each click toggles its box. Auto-probe starts checked, so it ends unchecked while the
        // others end checked.
        for (id in boxes + R.id.cbAutoProbe) v.findViewById<CheckBox>(id).performClick()
        // Read back as "Home\nOffice": entries are split on commas and newlines, quotes are
        // stripped and the duplicate is dropped.
        v.findViewById<EditText>(R.id.etTrusted).setText("Home, \"Office\"\nHome")
        // An interval of 5 is read back as 10, the smallest value kept.
        v.findViewById<EditText>(R.id.etProbe).setText("5")
        v.findViewById<RadioButton>(R.id.rbLogDetailed).performClick()
        // Already true before the page closes, so the radio choice is saved on the click and the
        // service reads it on each call.
        assertTrue(service.detailedLog(cfg))
        close(a, v)

        v = openSettings(a)
        for (id in boxes) assertTrue(v.findViewById<CheckBox>(id).isChecked)
        assertFalse(v.findViewById<CheckBox>(R.id.cbAutoProbe).isChecked)
        assertEquals("Home\nOffice", v.findViewById<EditText>(R.id.etTrusted).text.toString())
        assertEquals("10", v.findViewById<EditText>(R.id.etProbe).text.toString())
        assertTrue(v.findViewById<RadioButton>(R.id.rbLogDetailed).isChecked)
        v.findViewById<RadioButton>(R.id.rbLogCompact).performClick()
        assertFalse(service.detailedLog(cfg))
    }

    @Test
    fun autoConnectAtLaunchStartsTheTunnelOnlyWhenOn() {
        ProfileStore.add(app, "Local", ini(listener.localPort))
        // A null prepare result means VPN consent is already given, so a connect needs no consent
        // activity.
        ShadowVpnService.setPrepareResult(null)
        val first = launch()
        waitUntil("sign-in") { first.binding.tvDaysBig.text == "3" }
        idle()
        // Auto-connect is off by default, so after sign-in no connect intent reaches the service.
        assertTrue(shadowOf(app).allStartedServices.none { it.action == VpnServiceImpl.ACTION_CONNECT })

        prefs.edit().putBoolean("auto_connect_launch", true).commit()
        launch()
        waitUntil("the connect") { shadowOf(app).allStartedServices.any { it.action == VpnServiceImpl.ACTION_CONNECT } }
        // The first connect start carries a VpnConfig extra, whose port must be the listener's.
        val start = shadowOf(app).allStartedServices.first { it.action == VpnServiceImpl.ACTION_CONNECT }
        @Suppress("DEPRECATION")
        assertEquals(listener.localPort, (start.getSerializableExtra("config") as VpnConfig).port)
    }

    @Test
    fun autoProbeTurnedOnPicksTheReachableProfileOnTheInterval() {
        val closed = ProfileStore.add(app, "Closed", ini(closedPort))
        val open = ProfileStore.add(app, "Open", ini(listener.localPort))
        prefs.edit().putBoolean("auto_probe_profiles", false).putInt("probe_interval_secs", 5).commit()
        val a = launch()
        // Three profiles: the two added here plus the key that sign-in issues.
        waitUntil("the issued key") { ProfileStore.load(app).size == 3 }
        Thread.sleep(500); idle()
        // With probing off, the unreachable profile stays active.
        assertEquals(closed.id, ProfileStore.activeId(app))

        val v = openSettings(a)
        v.findViewById<CheckBox>(R.id.cbAutoProbe).performClick()
        close(a, v) // restarts the loop, which waits one interval (5 clamped to 10 s) first
        // Nine seconds of looper time stays short of the 10 s wait. The later two seconds take it
        // to 11 s, past the first probe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        repeat(40) { Thread.sleep(100); idle() } // longer than a probe's 3 s timeout
        assertEquals(closed.id, ProfileStore.activeId(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil("the reachable profile active") { ProfileStore.activeId(app) == open.id }
        assertEquals("Open", a.binding.tvActiveProfile.text)
    }
}
