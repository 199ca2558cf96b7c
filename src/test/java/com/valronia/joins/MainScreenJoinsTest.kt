/*
 * Launches the main screen under Robolectric and checks how its controls reach the rest of the
 * app. The cases are the settings language switch recreating the screen, a whitelist check against
 * a local HTTPS server and a refused port, the background monitor's notices, a Remote Config
 * update showing the banner, and a speed test against a loopback listener. Remote Config defaults
 * are shared across tests, so each change is followed by polling until the values read back, and
 * teardown restores the XML defaults.
 */
package com.valronia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.store.WhitelistMonitorWorker
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Language, whitelist check, remote config and diagnostics as the main screen joins them. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJoinsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()
    /**
     * Bound to loopback with a backlog of 50 and never accepted from. The kernel still completes
     * TCP connects, so a profile pointing here counts as reachable.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * A free port found by opening a socket and closing it at once, so connections to it are
     * refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * The language test changes the default locale, and setDefaultsAsync replaces all defaults, so
     * both are restored here. The wait is needed because the reset only lands asynchronously.
     */
    @After fun tearDown() {
        listener.close()
        Locale.setDefault(locale)
        rc.setDefaultsAsync(R.xml.remote_config_defaults)
        waitUntil("the XML defaults back") { rc.getString("update_relay_ips") == "127.0.0.1" && rc.getString("banner_text").isEmpty() }
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val rc get() = FirebaseRemoteConfig.getInstance()

    private fun setDefaults(values: Map<String, Any>) {
        rc.setDefaultsAsync(values)
        // Values are compared in string form, so true matches "true".
        waitUntil("the defaults $values") { values.all { (k, v) -> rc.getString(k) == v.toString() } }
    }

    /** Starts the screen, waits for its XML defaults (cleared first, so they are this start's), then sets [values]. */
    private fun launchWithRemoteConfig(values: Map<String, Any>): MainActivity {
        // The start's own defaults load would replace anything set earlier, so the test values are
        // applied only once the XML value has come back.
        setDefaults(mapOf("update_relay_ips" to ""))
        val a = launch().get()
        waitUntil("the XML defaults") { rc.getString("update_relay_ips") == "127.0.0.1" }
        setDefaults(values)
        return a
    }

    @Test
    fun russianButtonRecreatesTheScreenInRussian() {
        val controller = launch()
        val before = controller.get()
        before.binding.btnSettings.performClick()
        idle()
        // The click both stores the language and recreates the activity, so the controller then
        // holds a new instance showing Russian strings.
        before.findViewById<RadioButton>(R.id.rbLangRu).performClick()
        idle()
        assertEquals("ru", QeliApp.language(app))
        val after = controller.get()
        assertNotSame(before, after)
        assertEquals("Подключение", after.binding.tabs.getTabAt(0)!!.text)
        assertEquals("Отключено", after.binding.tvStatus.text)
    }

    @Test
    fun whitelistCheckShowsTheVerdictOfLocalProbes() {
        val server = localHttpsServer()
        try {
            val open = JSONArray().put("https://127.0.0.1:${server.address.port}/")
            val closed = JSONArray().put("https://127.0.0.1:$closedPort/")
            // Only the whitelist list points at a live server; the normal and blocked sites point
            // at the refused port, which the screen reads as whitelist mode.
            val a = launchWithRemoteConfig(mapOf("whitelist_check_enabled" to true, "whitelist_check_sites" to
                JSONObject().put("whitelist", open).put("normal", closed).put("blocked", closed).toString()))
            a.binding.btnWhitelistCheck.performClick()
            // The running text is set synchronously on the click, before any probe has finished.
            assertEquals(app.getString(R.string.whitelist_check_running), a.binding.tvWhitelistStatus.text.toString())
            waitUntil("the verdict") { a.binding.tvWhitelistStatus.text.startsWith(app.getString(R.string.whitelist_status_whitelist)) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun monitorPostsTheLiftedNoticeAfterANoInternetGap() {
        // Granted so posting is allowed on platform levels that require this runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Built by hand with direct executors. The progress and foreground updaters throw, so any
        // call to them fails the test.
        val worker = WhitelistMonitorWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, WorkManagerTaskExecutor(Runnable::run),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }))
        val server = localHttpsServer()
        try {
            val open = JSONArray().put("https://127.0.0.1:${server.address.port}/")
            val closed = JSONArray().put("https://127.0.0.1:$closedPort/")
            // Whitelist mode, then no internet, then normal: the enabled notice stays until the lifted one.
            for ((whitelist, normal, title) in listOf(Triple(open, closed, R.string.whitelist_notif_enabled_title),
                Triple(closed, closed, R.string.whitelist_notif_enabled_title), Triple(open, open, R.string.whitelist_notif_lifted_title))) {
                setDefaults(mapOf("whitelist_check_enabled" to true, "whitelist_check_sites" to
                    JSONObject().put("whitelist", whitelist).put("normal", normal).put("blocked", closed).toString()))
                // Every round runs the same worker instance, and the notice at id 1005 is replaced
                // in place, so only the latest title is read.
                assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
                assertEquals(app.getString(title), notices.getNotification(1005).extras.getString(Notification.EXTRA_TITLE))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun remoteConfigUpdateShowsTheBannerAndBuyButton() {
        val a = launchWithRemoteConfig(mapOf("banner_text" to "Winter sale", "buy_button_text" to "Get a key",
            "buy_button_url" to "https://127.0.0.1/buy"))
        // Calls the listener directly with a ConfigUpdate naming banner_text, in place of a real
        // fetch.
        RemoteConfigUpdateListener(rc, a).onUpdate(ConfigUpdate.create(setOf("banner_text")))
        waitUntil("the banner") { a.binding.tvBannerText.text == "Winter sale" }
        assertEquals(View.VISIBLE, a.binding.bannerContainer.visibility)
        assertEquals("Get a key", a.binding.btnBuyKey.text)
        a.binding.btnBuyKey.performClick()
        // The buy button starts an activity whose data is the configured URL.
        assertEquals(Uri.parse("https://127.0.0.1/buy"), shadowOf(a).nextStartedActivity.data)
        a.binding.btnBannerClose.performClick()
        assertEquals(View.GONE, a.binding.bannerContainer.visibility)
    }

    @Test
    fun speedTestShowsTheLatencyOfTheActiveServer() {
        // Committed synchronously before launch, so the screen reads the value at start.
        app.getSharedPreferences("app_state", 0).edit().putBoolean("auto_probe_profiles", false).commit()
        // The listener accepts TCP connects on loopback, so the measured latency has a real
        // target.
        ProfileStore.add(app, "Local", "[qeli]\nserver = 127.0.0.1\nport = ${listener.localPort}\ntransport = tcp\n")
        val a = launch().get()
        a.binding.btnSpeedTest.performClick()
        val ping = Regex("Пинг: \\d+ms")
        // Waits up to 30 s for the summary line, matched on its literal prefix. The assertion
        // message is the whole log, which is shown on failure.
        waitUntil("the summary", 30_000) { a.binding.tvLog.text.contains("Пинг: ") }
        assertTrue(a.binding.tvLog.text.toString(), ping.containsMatchIn(a.binding.tvLog.text))
        // The start's referral offer may come up after it, so the diagnostics dialog is looked for among all shown.
        assertTrue(ShadowDialog.getShownDialogs().any { d ->
            d.findViewById<TextView>(android.R.id.message)?.text?.let { ping.containsMatchIn(it) } == true
        })
    }
}
