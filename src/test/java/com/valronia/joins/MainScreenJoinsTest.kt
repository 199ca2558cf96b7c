package com.valronia

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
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

/** Language (job 6), whitelist check (12), remote config (17) and diagnostics (18) as the main screen joins them. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJoinsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()
    private val socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After fun tearDown() {
        listener.close()
        Locale.setDefault(locale)
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(verifier)
        rc.setDefaultsAsync(R.xml.remote_config_defaults)
        waitUntil("the XML defaults back") { rc.getString("update_relay_ips") == "127.0.0.1" && rc.getString("banner_text").isEmpty() }
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val rc get() = FirebaseRemoteConfig.getInstance()

    private fun setDefaults(values: Map<String, Any>) {
        rc.setDefaultsAsync(values)
        waitUntil("the defaults $values") { values.all { (k, v) -> rc.getString(k) == v.toString() } }
    }

    /** Starts the screen, waits for its XML defaults (cleared first, so they are this start's), then sets [values]. */
    private fun launchWithRemoteConfig(values: Map<String, Any>): MainActivity {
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
        before.findViewById<RadioButton>(R.id.rbLangRu).performClick()
        idle()
        assertEquals("ru", QeliApp.language(app))
        val after = controller.get()
        assertNotSame(before, after)
        assertEquals("Подключение", after.binding.tabs.getTabAt(0)!!.text)
        assertEquals("Отключено", after.binding.tvStatus.text)
    }

    /** An HTTPS server on this machine with a self-signed certificate the probes are made to trust. */
    private fun httpsServer(): HttpsServer {
        val file = File.createTempFile("whitelist", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "k", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret1".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret1".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
    }

    @Test
    fun whitelistCheckShowsTheVerdictOfLocalProbes() {
        val server = httpsServer()
        try {
            val open = JSONArray().put("https://127.0.0.1:${server.address.port}/")
            val closed = JSONArray().put("https://127.0.0.1:$closedPort/")
            val a = launchWithRemoteConfig(mapOf("whitelist_check_enabled" to true, "whitelist_check_sites" to
                JSONObject().put("whitelist", open).put("normal", closed).put("blocked", closed).toString()))
            a.binding.btnWhitelistCheck.performClick()
            assertEquals(app.getString(R.string.whitelist_check_running), a.binding.tvWhitelistStatus.text.toString())
            waitUntil("the verdict") { a.binding.tvWhitelistStatus.text.startsWith(app.getString(R.string.whitelist_status_whitelist)) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun remoteConfigUpdateShowsTheBannerAndBuyButton() {
        val a = launchWithRemoteConfig(mapOf("banner_text" to "Winter sale", "buy_button_text" to "Get a key",
            "buy_button_url" to "https://127.0.0.1/buy"))
        RemoteConfigUpdateListener(rc, a).onUpdate(ConfigUpdate.create(setOf("banner_text")))
        waitUntil("the banner") { a.binding.tvBannerText.text == "Winter sale" }
        assertEquals(View.VISIBLE, a.binding.bannerContainer.visibility)
        assertEquals("Get a key", a.binding.btnBuyKey.text)
        a.binding.btnBuyKey.performClick()
        assertEquals(Uri.parse("https://127.0.0.1/buy"), shadowOf(a).nextStartedActivity.data)
        a.binding.btnBannerClose.performClick()
        assertEquals(View.GONE, a.binding.bannerContainer.visibility)
    }

    @Test
    fun speedTestShowsTheLatencyOfTheActiveServer() {
        app.getSharedPreferences("app_state", 0).edit().putBoolean("auto_probe_profiles", false).commit()
        ProfileStore.add(app, "Local", "[qeli]\nserver = 127.0.0.1\nport = ${listener.localPort}\ntransport = tcp\n")
        val a = launch().get()
        a.binding.btnSpeedTest.performClick()
        val ping = Regex("Пинг: \\d+ms")
        waitUntil("the summary", 30_000) { a.binding.tvLog.text.contains("Пинг: ") }
        assertTrue(a.binding.tvLog.text.toString(), ping.containsMatchIn(a.binding.tvLog.text))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ping.containsMatchIn(dialog.findViewById<TextView>(android.R.id.message)!!.text))
    }
}
