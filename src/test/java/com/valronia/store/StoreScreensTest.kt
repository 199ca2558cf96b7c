/*
 * Drives the store, payment, subscription and support screens inside MainActivity under
 * Robolectric against the shared server. Each test runs with auto-trial off and a fresh
 * ANDROID_ID, and waits for sign-in first. Screens load asynchronously, so every step polls with
 * waitFor, which idles the main looper and checks a condition for up to ten seconds. buyQuarter
 * and payAndExpectConnect work as a pair: the first opens the store, taps the second tariff row's
 * buy control and returns the payment intent with its order pending. The second marks that order
 * paid, grants VPN consent, feeds the payment result back and expects a connect service start.
 * Views are found by id, and texts() gathers every TextView's text beneath a group.
 */
package com.valronia.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.valronia.MainActivity
import com.valronia.ProfileStore
import com.valronia.R
import com.valronia.stubs.ApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The store and support screens inside MainActivity, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ApiServer.shared()
    private val autoTrial = server.autoTrialDays
    private lateinit var activity: MainActivity

    @Before fun start() {
        server.autoTrialDays = 0
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "ui-" + UUID.randomUUID())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AuthManager.getToken(app) != null }
    }

    @After fun restore() { server.autoTrialDays = autoTrial }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks right after each idle, so a condition met by the first idle returns at once. On
     * timeout it throws an AssertionError with no detail.
     */
    private fun waitFor(cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Walks the tree depth-first. A TextView contributes its own text, and any other non-group
     * view contributes nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Buys the quarter tariff from the store screen; the payment screen's intent, its order still pending. */
    private fun buyQuarter(): Intent {
        activity.showStoreFragment(); idle()
        val tariffs = view<ViewGroup>(R.id.tariffsContainer)
        // Waits for all four tariff rows. The quarter is the second row, at index 1.
        waitFor { tariffs.childCount == 4 }
        val quarter = tariffs.getChildAt(1) as ViewGroup
        assertTrue(texts(quarter).containsAll(listOf("3 months", "499 RUB", "Save 16%")))
        // The row's last child is its buy control.
        quarter.getChildAt(quarter.childCount - 1).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PaymentActivity::class.java.name, started.component!!.className)
        // The order id travels as an extra of the payment intent, and the server must still have
        // that order pending.
        assertEquals("pending", server.order(started.getStringExtra(PaymentActivity.EXTRA_ORDER_ID)!!)!!.status)
        return started
    }

    /** The order is paid and the payment screen reports it: the key's profile connects. */
    private fun payAndExpectConnect(started: Intent) {
        server.markPaid(started.getStringExtra(PaymentActivity.EXTRA_ORDER_ID)!!)
        // A null prepare result means VpnService.prepare reports that no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null)  // the user's VPN consent
        shadowOf(activity).receiveResult(started, PaymentActivity.RESULT_PAYMENT_SUCCESS, null)
        // The connect request is recognised by the action of the next started service. The single
        // stored profile must use the server's key port.
        waitFor { shadowOf(app).peekNextStartedService()?.action == "com.example.vpnapp.CONNECT" }
        assertEquals(1, ProfileStore.load(activity).size)
        assertTrue(ProfileStore.activeProfileConfigText(activity)!!.contains("port = ${server.keyPort}"))
    }

    @Test fun buyingLeavesOrderUnpaidUntilTestPaysThenKeyIsImported() {
        val started = buyQuarter()
        // Unpaid: back to the store, nothing imported.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        waitFor { view<View>(R.id.viewStore).visibility == View.VISIBLE }
        assertTrue(ProfileStore.load(activity).isEmpty())
        payAndExpectConnect(started)
    }

    @Test fun paidOrderWhoseKeyIsAlreadyTheTrialsProfileConnects() {
        activity.showStoreFragment(); idle()
        waitFor { view<View>(R.id.trialCard).visibility == View.VISIBLE }
        view<View>(R.id.btnTrial).performClick()
        waitFor { ProfileStore.load(activity).size == 1 }
        // The trial already imported one profile. After paying, there is still only one, so the
        // paid key is treated as that same profile rather than added again.
        payAndExpectConnect(buyQuarter())
    }

    @Test fun trialFromStoreImportsKeyAndSecondTrialIsRefused() {
        activity.showStoreFragment(); idle()
        // Also waits for the tariffs, so the screen's load has finished before the trial button is
        // pressed.
        waitFor { view<View>(R.id.trialCard).visibility == View.VISIBLE && view<ViewGroup>(R.id.tariffsContainer).childCount > 0 }
        view<View>(R.id.btnTrial).performClick()
        waitFor { ProfileStore.load(activity).size == 1 }
        assertEquals(activity.getString(R.string.trial_activated), ShadowToast.getTextOfLatestToast())

        view<View>(R.id.btnTrial).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.trial_blocked_device) }
    }

    @Test fun promoCodeResultIsShown() {
        activity.showStoreFragment(); idle()
        val field = view<TextView>(R.id.etPromoCode)
        field.text = "NOPE"
        view<View>(R.id.btnApplyPromo).performClick()
        // An unknown code sets an error on the field. Days stay "0" because auto-trial is off.
        waitFor { field.error != null }
        waitFor { activity.binding.tvDaysBig.text == "0" }
        field.text = "WELCOME10"
        view<View>(R.id.btnApplyPromo).performClick()
        // A successful code clears the field and shows the bonus in a toast.
        waitFor { field.text.isEmpty() }
        assertEquals("+10 days", ShadowToast.getTextOfLatestToast())
        // The way back to the connection page shows the added days.
        view<View>(R.id.navHome).performClick()
        waitFor { activity.binding.tvDaysBig.text == "10" }
    }

    @Test fun supportListThreadReplyAndBack() {
        val repo = StoreRepository(activity)
        runBlocking { repo.sendSupportTicket("Проблема", "Slow", "Speed is low") }
        val id = runBlocking { repo.getSupportTickets() }.tickets.single().id
        server.adminReply(id, "Which server?")

        activity.showSupportScreen(); idle()
        val history = view<ViewGroup>(R.id.historyBox)
        waitFor { history.childCount == 1 }
        // The "● " prefix marks the ticket that has an unread admin reply, and its status reads
        // pending.
        assertEquals(listOf("● Slow", activity.getString(R.string.support_status_pending)), texts(history))
        history.getChildAt(0).performClick()
        val messages = view<ViewGroup>(R.id.messagesBox)
        waitFor { messages.childCount == 2 }
        // Each message row is one TextView holding the sender label and the text on two lines.
        assertEquals(listOf("You\nSpeed is low", "Support\nWhich server?"), texts(messages))

        view<TextView>(R.id.etMessage).text = "Frankfurt"
        view<View>(R.id.btnSend).performClick()
        waitFor { messages.childCount == 3 }
        view<View>(R.id.btnSupportBack).performClick()
        val reread = listOf("Slow", activity.getString(R.string.support_status_open))
        // After replying and going back, the list reloads: the unread marker is gone and the
        // status reads open.
        waitFor { texts(history) == reread && view<View>(R.id.historyList).visibility == View.VISIBLE }
        assertEquals(reread, texts(history))

        // Sending from the list, with no thread open, starts a new ticket instead of replying, so
        // the history grows to two.
        view<TextView>(R.id.etMessage).text = "Second question"
        view<View>(R.id.btnSend).performClick()
        waitFor { history.childCount == 2 }
        assertEquals(activity.getString(R.string.support_sent), ShadowToast.getTextOfLatestToast())

        // Passing an id opens that thread directly, with its three messages.
        activity.showSupportScreen(id); idle()
        waitFor { view<ViewGroup>(R.id.messagesBox).childCount == 3 }
    }

    @Test fun bankLinkWithoutItsAppReloadsOnlyAnAllowedHost() {
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, Intent(app, PaymentActivity::class.java)
            .putExtra(PaymentActivity.EXTRA_PAYMENT_URL, "https://shop.example/order/1")).setup().get()
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the bank's scheme link has no app to open it.
        shadowOf(app).checkActivities(true)  // no app takes the bank's scheme
        val web = pay.findViewById<WebView>(R.id.webViewPayment)
        // Calls the WebView client's URL-override hook directly, with a main-frame GET request
        // built in place.
        fun follow(link: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        follow("bankapp://www.shop.example/return?id=1")
        assertEquals("https://www.shop.example/return?id=1", shadowOf(web).lastLoadedUrl)
        follow("bankapp://elsewhere.example/page")
        // For a host that is not allowed, nothing new is loaded and a failure toast is shown.
        assertEquals("https://www.shop.example/return?id=1", shadowOf(web).lastLoadedUrl)
        assertEquals(pay.getString(R.string.payment_link_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun subscriptionScreenOffersPromoAndOutlivesItsLoad() {
        val fm = activity.supportFragmentManager
        // commitNow runs the transaction synchronously, so the fragment is attached when this line
        // returns.
        fm.beginTransaction().replace(R.id.viewStore, SubscriptionFragment()).commitNow()
        waitFor { view<View>(R.id.subscriptionContent).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(R.id.promoSectionSub).visibility)
        // Left while its promo and status requests run (the stand-in held until then): neither
        // cancelled request touches a detached screen.
        withServerHeld {
            // While the server is held, neither the promo request nor the status load can be
            // answered. The fragment is replaced and then removed before any reply.
            view<TextView>(R.id.etPromoCodeSub).text = "QELI7"
            view<View>(R.id.btnApplyPromoSub).performClick()
            val gone = SubscriptionFragment()
            fm.beginTransaction().replace(R.id.viewStore, gone).commitNow()
            fm.beginTransaction().remove(gone).commitNow()
        }
        // After the release, the sleep lets the held responses arrive and idle runs whatever they
        // posted. The test passes if nothing throws.
        Thread.sleep(300)
        idle()
    }
}
