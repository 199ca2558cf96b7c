/*
 * Robolectric tests that drive MainActivity through its screens against the shared ApiServer,
 * covering sign-in, the log and theme controls, support, connecting, crash reports, profiles and
 * account deletion. waitUntil lets each test step the main looper until an asynchronous result
 * shows in the views or on the server. Each test instance opens its own UDP echo socket, gives its
 * port to the server as keyPort and closes it after the test.
 */
package com.valronia

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.valronia.model.VpnConfig
import com.valronia.store.ApiClient
import com.valronia.store.AuthManager
import com.valronia.store.StoreRepository
import com.valronia.stubs.ApiServer
import com.valronia.stubs.ShadowVpnServiceBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Waits on the main looper (with its clock moving) until [cond] holds. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // The deadline uses wall-clock time, not the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        // Checked only while the condition is false, so a condition that already holds never times
        // out.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each round advances the looper by 50 ms, running due tasks and timers, then sleeps 20 ms
        // so background threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ApiServer.shared()
    /**
     * Port 0 picks a free port on the loopback address.
     */
    private val echo = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private lateinit var controller: ActivityController<MainActivity>

    init {
        // The VPN server behind the issued keys: answers every datagram with the same bytes.
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            // Each datagram goes back to its sender. Closing the socket makes receive throw, and
            // runCatching absorbs that, ending the thread.
            runCatching { while (true) { val p = DatagramPacket(buf, buf.size); echo.receive(p); echo.send(p) } }
        }
        // Set in init, before any test launches the activity.
        server.keyPort = echo.localPort
    }

    /**
     * Closing the socket ends the echo thread for this test instance.
     */
    @After fun tearDown() { echo.close(); ShadowVpnServiceBuilder.reset() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * The account the server tied to this device's ANDROID_ID; the !! fails the test if there is
     * none.
     */
    private fun account() = server.accountByDevice(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID))!!

    private fun signedIn(activity: MainActivity) =
        waitUntil("the issued key") { ProfileStore.load(app).isNotEmpty() && activity.binding.tvDaysBig.text == "3" }

    @Test
    fun startSignsInImportsTheKeyAndAppliesAReferralCode() {
        // A second account, created directly through the API under its own device id, supplies the
        // referral code.
        val friend = runBlocking { ApiClient.post("/api/app/device/login", JSONObject().put("device_id", "friend-device")) }
        val friendCode = server.account(friend.getString("account_id"))!!.referralCode
        val activity = launch()
        signedIn(activity)
        // The single imported profile becomes the active one.
        assertEquals(ProfileStore.load(app).single().name, activity.binding.tvActiveProfile.text)
        assertEquals(app.getString(R.string.version_label, BuildConfig.VERSION_NAME), activity.binding.tvVersion.text)

        // A new account is offered a referral code.
        waitUntil("the referral offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etReferralCode)!!.setText(friendCode)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits on the server side until the account is linked and no longer offered a code.
        waitUntil("the referral") { account().referredBy != null && !account().showReferralOffer }
        // The friend's account counts exactly one referral.
        assertEquals(1, server.account(friend.getString("account_id"))!!.referralCount)
        // The hero card must then move from "3" to "10".
        waitUntil("the referral's days on the hero card") { activity.binding.tvDaysBig.text == "10" }
    }

    @Test
    fun logPanelCopiesClearsAndTogglesAutoscroll() {
        val activity = launch()
        // setPackage makes the broadcast explicit to this app's receivers.
        app.sendBroadcast(Intent(VpnServiceImpl.ACTION_LOG).setPackage(app.packageName).putExtra("line", "hello tunnel"))
        waitUntil("the log line") { activity.binding.tvLog.text.contains("hello tunnel") }
        activity.binding.btnLogCopy.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Copy puts exactly the log text on the clipboard.
        assertEquals("hello tunnel", clip.getItemAt(0).text.toString())
        activity.binding.btnLogClear.performClick()
        assertEquals("", activity.binding.tvLog.text.toString())
        activity.binding.btnLogAutoscroll.performClick()
        // One click turns autoscroll off, and the button's label shows it.
        assertEquals(app.getString(R.string.log_scroll_off), activity.binding.btnLogAutoscroll.text.toString())
    }

    @Test
    fun themeToggleSwitchesNightMode() {
        val activity = launch()
        val before = AppCompatDelegate.getDefaultNightMode()
        activity.binding.btnTheme.performClick()
        val after = AppCompatDelegate.getDefaultNightMode()
        assertTrue(before != after)
        // The preference holds dark_theme true exactly when the new mode is MODE_NIGHT_YES.
        assertEquals(after == AppCompatDelegate.MODE_NIGHT_YES, app.getSharedPreferences("app_state", 0).getBoolean("dark_theme", true))
    }

    @Test
    fun supportExtraOpensThatThread() {
        val activity = launch()
        signedIn(activity)
        runBlocking { StoreRepository(app).sendSupportTicket("problem", "No traffic", "Nothing loads") }
        val ticket = runBlocking { StoreRepository(app).getSupportTickets() }.tickets.single()
        server.adminReply(ticket.id, "Try another profile")
        // newIntent delivers the extras to the running activity, as a second launch would.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open_support", true).putExtra("support_ticket_id", ticket.id))
        // A null lookup just keeps waiting, because the view may not exist yet.
        waitUntil("the thread") { activity.findViewById<View>(R.id.messagesBox)?.let { containsText(it, "Try another profile") } == true }
    }

    @Test
    fun toggleAsksConsentConnectsAndDisconnects() {
        val activity = launch()
        signedIn(activity)
        activity.binding.toggleVpn.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The first click must ask for VPN consent through an activity result.
        assertNotNull(consent)
        ShadowVpnServiceBuilder.reset()
        // Granting consent makes the activity start the service with ACTION_CONNECT.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        assertEquals(VpnServiceImpl.ACTION_CONNECT, start.action)
        // Robolectric does not run started services, so the test builds one and hands it the
        // captured intent.
        val service = Robolectric.buildService(VpnServiceImpl::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        waitUntil("connected") { activity.isConnected }
        // The shown IP must be the active profile's address without its prefix length, the part
        // before '/'.
        val tunnelIp = VpnConfig.parse(ProfileStore.activeProfileConfigText(app)!!).address.substringBefore('/')
        assertEquals(tunnelIp, activity.clientIp)
        assertTrue(activity.binding.tvIp.text.contains(tunnelIp))
        // The test then waits only until both counters show some text.
        ShadowVpnServiceBuilder.last!!.send(ByteArray(200) { 7 })
        waitUntil("counters") { activity.binding.tvUp.text.isNotEmpty() && activity.binding.tvDown.text.isNotEmpty() }

        activity.binding.toggleVpn.performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(VpnServiceImpl.ACTION_DISCONNECT, stop.action)
        // The stop intent goes to the same service instance that connected.
        service.onStartCommand(stop, 0, 2)
        waitUntil("disconnected") { !activity.isConnected && activity.binding.tvStatus.text == app.getString(R.string.disconnected) }
    }

    @Test
    fun crashIsRecordedAndSentAtTheNextStart() {
        // The JVM keeps one default handler across the tests' apps: start the chain anew.
        Thread.setDefaultUncaughtExceptionHandler(null)
        (app as QeliApp).onCreate()
        // Calls the installed handler directly instead of crashing a thread; the second onCreate
        // acts as the next start.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-42"))
        (app as QeliApp).onCreate()
        waitUntil("the crash report") { server.errorReports().any { it.toString().contains("boom-42") } }
    }

    @Test
    fun profilesAreWrittenPastedChosenAndPinged() {
        // autoTrialDays is 0 for this test and restored in finally, so the profile list starts
        // empty for the assertions below.
        val trial = server.autoTrialDays
        server.autoTrialDays = 0
        try {
            val activity = launch()
            waitUntil("the referral offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
            // Dismissing the referral dialog makes the later getLatestDialog calls find the
            // editor.
            ShadowDialog.getLatestDialog().dismiss()
            // A listening TCP socket gives the ping a reachable target on the profile's port.
            val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
            fun writeProfile(config: String) {
                activity.binding.btnNewProfile.performClick()
                val editor = ShadowDialog.getLatestDialog() as AlertDialog
                editor.findViewById<EditText>(R.id.editName)!!.setText("Local")
                editor.findViewById<EditText>(R.id.editJson)!!.setText(config)
                editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                // idle runs the queued main-thread work before the assertions.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The template server value fails validation, so a toast appears and nothing is saved.
            writeProfile("[qeli]\nserver = SERVER_IP_OR_HOST\nport = 443\n")
            assertEquals(app.getString(R.string.invalid_config), ShadowToast.getTextOfLatestToast())
            assertTrue(ProfileStore.load(app).isEmpty())
            writeProfile("[qeli]\nserver = 127.0.0.1\nport = ${listener.localPort}\ntransport = tcp\n")
            assertEquals("Local", activity.binding.tvActiveProfile.text)

            activity.binding.btnPing.performClick()
            // The reach label must read as digits followed by " ms".
            waitUntil("the latency") { Regex("\\d+ ms").matches(activity.binding.tvActiveReach.text) }

            activity.binding.btnImport.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(0), 0, 0) }
            shadowOf(Looper.getMainLooper()).idle()
            val paste = ShadowDialog.getLatestDialog() as AlertDialog
            val link = "qeli://" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("[qeli]\nserver = 127.0.0.1\nport = 9\n".toByteArray()) + "#Pasted"
            containsEdit(paste.window!!.decorView)!!.setText(link)
            paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Profiles keep their order of creation.
            assertEquals(listOf("Local", "Pasted"), ProfileStore.load(app).map { it.name })
            activity.binding.profileList.getChildAt(1).performClick()
            // Tapping the second row makes it the active profile.
            assertEquals("Pasted", activity.binding.tvActiveProfile.text)
            listener.close()
        } finally {
            server.autoTrialDays = trial
        }
    }

    @Test
    fun deletedAccountSignsInAnewOnRequest() {
        val activity = launch()
        signedIn(activity)
        val old = AuthManager.getAccountId(app)!!
        activity.binding.navProfile.performClick()
        waitUntil("the account page") { activity.findViewById<View>(R.id.btnDeleteAccount) != null }
        // Deletion is confirmed in a second dialog.
        activity.findViewById<View>(R.id.btnDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the server dropped the account, the app marked it deleted and the dialog
        // with the deleted title is showing.
        waitUntil("the account-deleted dialog") { server.account(old) == null && AuthManager.isAccountDeleted(app) &&
            containsText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.account_deleted_title)) }
        // Deleting the account also removes the local profiles.
        assertTrue(ProfileStore.load(app).isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog signs in again under a different account id.
        waitUntil("a new account") { AuthManager.getAccountId(app).let { it != null && it != old } }
    }

    /**
     * Depth-first search that returns the first EditText under v, or null.
     */
    private fun containsEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { containsEdit(v.getChildAt(it)) }
        else -> null
    }

    /**
     * True if any TextView under v contains the text.
     */
    private fun containsText(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.contains(text)
        is ViewGroup -> (0 until v.childCount).any { containsText(v.getChildAt(it), text) }
        else -> false
    }
}
