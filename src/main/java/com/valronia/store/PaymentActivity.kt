/*
 * Hosts a payment page in a WebView and turns what happens on it into a result for the calling
 * activity. onCreate checks the intent URL and sets up the WebView and its two clients. It starts
 * loading the page and, in parallel, fetches an extra host list into the shared nspkBankWebHosts
 * set. shouldOverrideUrlLoading sorts each navigation: gateway result URLs start polling the order
 * through StoreRepository, non-web schemes go to external apps, and main-frame hosts outside the
 * allow lists open in a browser. The close button, back press, the JS bridge and the
 * WebChromeClient close callback all call closePayment, which checks the status once and finishes.
 */
package com.valronia.store

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.valronia.R

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class PaymentActivity : AppCompatActivity() {

    /**
     * Constants and state kept at class level, so nspkBankWebHosts is shared by every instance of
     * this activity in the process.
     */
    companion object {
        /**
         * Intent extra keys the caller must use: the payment URL is required and the order id is
         * optional.
         */
        const val EXTRA_PAYMENT_URL = "payment_url"
        const val EXTRA_ORDER_ID = "order_id"
        /** Result code set when the payment is confirmed server-side. */
        const val RESULT_PAYMENT_SUCCESS = 100

        /** Static user-visible hostnames always allowed in WebView. */
        private val STATIC_ALLOWED_HOSTS = listOf(
            "platega.io", "pay.platega.io", "app.platega.io",
            "shop.example", "www.shop.example",
            // Banks (SBP / card payments)
            "sberbank.ru", "online.sberbank.ru", "sberpay.ru", "sber.ru",
            "tinkoff.ru", "", "tbank-online.com", "",
            "vneshtbank.ru", "alfabank.ru", "payzonaecom.com", "gazprombank.ru",
            "", "raiffeisen.ru", "", "open.ru",
            "yoomoney.ru", "yandex.ru", "", "", "",
            "mir-platform.ru", "mastercard.com", "", "",
            "psbank.ru", "halvacard.ru", "", "",
            "uralsib.ru"
        )
        /** NSPK registry of bank apps — fetched at runtime, see loadNspkBankWebHosts. */
        private const val NSPK_MEMBERS_URL = ""
        /**
         * Empty until the fetch launched from onCreate completes, so during the first page loads
         * only STATIC_ALLOWED_HOSTS can match; each onCreate overwrites it.
         */
        @Volatile private var nspkBankWebHosts: Set<String> = emptySet()
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnClose: Button
    /**
     * A null order id turns polling into a no-op and makes closePayment finish without a status
     * check.
     */
    private var orderId: String? = null
    /**
     * Stops a second poll loop from starting; every branch that ends the loop without finishing
     * resets it.
     */
    private var isPolling = false
    /**
     * Kept so closePayment can cancel a running poll before it makes its own check.
     */
    private var pollJob: Job? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        webView = findViewById(R.id.webViewPayment)
        progressBar = findViewById(R.id.progressBarPayment)
        btnClose = findViewById(R.id.btnClosePayment)

        val paymentUrl = intent.getStringExtra(EXTRA_PAYMENT_URL)
        // Without a URL the activity finishes without calling setResult, so the caller gets the
        // default cancelled result.
        if (paymentUrl == null) {
            finish()
            return
        }

        // SECURITY: only load HTTPS payment URLs
        if (!paymentUrl.startsWith("https://")) {
            Log.e("KingPayment", "Blocked non-HTTPS payment URL: $paymentUrl")
            Toast.makeText(this, "Небезопасный URL оплаты", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        orderId = intent.getStringExtra(EXTRA_ORDER_ID)

        btnClose.setOnClickListener { closePayment() }

        // JavaScript must be on both for the page and for the window.close override injected
        // below; file and content access stay off.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false

        // Injected bridge: window.close() from the page is routed to closePayment().
        webView.addJavascriptInterface(JsCloseBridge(this), "KingPay")
        // Handles pages whose close request reaches the native close path rather than the injected
        // override.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                closePayment()
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Injection at page start can run before the page's own scripts, so onPageFinished
            // injects it again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Route window.close through the JS bridge.
                view?.evaluateJavascript(
                    "try{window.close=function(){KingPay.close();};}catch(e){}", null)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                // Re-inject after page load in case the page reassigned window.close.
                view?.evaluateJavascript(
                    "try{window.close=function(){KingPay.close();};}catch(e){}", null)
                super.onPageFinished(view, url)
            }

            // Sub-frames return false = load normally.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // A request without a URL is left to the WebView to load.
                val uri = request?.url ?: return false
                val url = uri.toString()

                // Success/failure redirects from payment gateway.
                if (url.contains("payment/success", ignoreCase = true)
                    || url.contains("payment/failed", ignoreCase = true)
                    || url.contains("status=success", ignoreCase = true)
                    || url.contains("status=failed", ignoreCase = true)
                ) {
                    startPolling()
                    return true
                }

                // Only main-frame HTTP(S) navigations can leave the WebView — everything else
                // (bank iframes, analytics, scripts, fonts, XHR) loads natively.
                val scheme = uri.scheme.orEmpty()
                if (scheme != "http" && scheme != "https") {
                    if (url.contains("close", ignoreCase = true)
                        || url.contains("exit", ignoreCase = true)
                        || url.contains("dismiss", ignoreCase = true)
                    ) {
                        closePayment()
                        return true
                    }
                    openDeepLinkOrFallback(view, uri)
                    return true
                }
                // Sub-frames and other non-main-frame loads go ahead whatever their host.
                if (!request.isForMainFrame) return false

                val host = uri.host ?: return false
                // Allowed hosts load inside the WebView by returning false.
                if (isHostAllowed(host)) return false

                // Not payment — open in external browser.
                Log.w("KingPayment", "Outside WebView: $host")
                Toast.makeText(
                    this@PaymentActivity,
                    getString(R.string.payment_open_in_browser), Toast.LENGTH_SHORT
                ).show()
                try {
                    // Returning true below keeps the WebView on its current page whether or not an
                    // app accepted the intent.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                    Log.w("KingPayment", "No browser for: $url")
                    Toast.makeText(
                        this@PaymentActivity,
                        getString(R.string.payment_link_failed), Toast.LENGTH_LONG
                    ).show()
                }
                return true
            }
        }

        webView.loadUrl(paymentUrl)
        // Runs after loadUrl has been called; if the fetch fails the set is replaced by an empty
        // one.
        lifecycleScope.launch { nspkBankWebHosts = loadNspkBankWebHosts() }
    }

    /**
     * First tries suffix matching against the static list, then an exact compare of a derived key
     * against the registry set, built the same way as in loadNspkBankWebHosts.
     */
    private fun isHostAllowed(host: String): Boolean {
        val h = host.lowercase()
        if (STATIC_ALLOWED_HOSTS.any { matchesHost(h, it) }) return true
        // NSPK registry: compared with keys built the same way in loadNspkBankWebHosts.
        val base = h.split(*charArrayOf()).takeLast(2).joinToString(".")
        return nspkBankWebHosts.any { it == base }
    }

    /**
     * The caller passes a lowercased host. Example: "online.sberbank.ru" matches "sberbank.ru"
     * through the ".sberbank.ru" suffix, while "fakesberbank.ru" does not, because the dot is
     * required.
     */
    private fun matchesHost(host: String, allowed: String): Boolean {
        val a = allowed.lowercase()
        return host == a || host.endsWith(".$a")
    }

    /** Loads the bank web-app domains from the NSPK registry. */
    private suspend fun loadNspkBankWebHosts(): Set<String> = withContext(Dispatchers.IO) {
        // Network, JSON and parse errors all end up in the catch and yield an empty set; a missing
        // "dictionary" array throws there too.
        return@withContext try {
            val json = URL(NSPK_MEMBERS_URL).readText()
            val dict = JSONObject(json).getJSONArray("dictionary")
            buildSet {
                for (i in 0 until dict.length()) {
                    // Entries that are not objects, have a blank webClientUrl or an unparsable
                    // host are skipped, and duplicate keys collapse in the set.
                    val member = dict.optJSONObject(i) ?: continue
                    val raw = member.optString("webClientUrl", "")
                    if (raw.isBlank()) continue
                    val host = Uri.parse(raw).host?.lowercase() ?: continue
                    add(host.split(*charArrayOf()).takeLast(2).joinToString("."))
                }
            }.also { Log.d("KingPayment", "NSPK bank web hosts loaded: ${it.size}") }
        } catch (e: Exception) {
            Log.w("KingPayment", "NSPK bank list fetch failed: ${e.message}")
            emptySet()
        }
    }

    /**
     * Deep link from the bank page. Opens it in an external app; without one, a link
     * with an allowed host is reloaded over HTTPS in the WebView.
     */
    private fun openDeepLinkOrFallback(view: WebView?, uri: Uri) {
        try {
            // An installed app that accepts the link wins, and nothing else happens.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return
        } catch (_: Exception) {
            Log.w("KingPayment", "No app to handle: $uri")
        }

        val host = uri.host
        if (!host.isNullOrBlank() && host.contains('.') && isHostAllowed(host)) {
            val https = Uri.Builder()
                .scheme("https")
                .encodedAuthority(uri.encodedAuthority)
                .encodedPath(uri.encodedPath)
                .encodedQuery(uri.encodedQuery)
                .build()
                .toString()
            Toast.makeText(this, getString(R.string.payment_bank_app_missing), Toast.LENGTH_LONG).show()
            view?.loadUrl(https)
        } else {
            Toast.makeText(this, getString(R.string.payment_link_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun startPolling() {
        // Does nothing while a poll is running or when no order id was passed, so repeated result
        // redirects start only one loop.
        if (isPolling || orderId == null) return
        isPolling = true
        progressBar.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.checking_payment), Toast.LENGTH_SHORT).show()

        // Tied to lifecycleScope, so destroying the activity cancels the loop.
        pollJob = lifecycleScope.launch {
            val repo = StoreRepository(this@PaymentActivity)
            // At most 200 attempts with 3 s delays, about ten minutes plus request time, before
            // giving up.
            repeat(200) { attempt ->
                try {
                    val resp = repo.checkPayment(orderId!!)
                    Log.d("KingPayment", "Poll #$attempt: status=${resp.status}, success=${resp.success}")

                    val s = resp.status.lowercase()
                    // Both conditions must hold; for example success=true with status "pending"
                    // keeps polling.
                    if (resp.success && s in setOf("confirmed", "completed", "paid", "success")) {
                        setResult(RESULT_PAYMENT_SUCCESS)
                        Toast.makeText(
                            this@PaymentActivity,
                            getString(R.string.payment_success), Toast.LENGTH_LONG
                        ).show()
                        finish()
                        return@launch
                    }
                    // Failure statuses end polling whatever the success flag says.
                    if (s in setOf("failed", "cancelled", "canceled")) {
                        isPolling = false
                        progressBar.visibility = View.GONE
                        Toast.makeText(
                            this@PaymentActivity,
                            getString(R.string.payment_error), Toast.LENGTH_LONG
                        ).show()
                        showRetryButton()
                        return@launch
                    }
                    // An expired session is detected either from the error field or from a status
                    // string of "401".
                    if (!resp.success && (resp.error == "unauthorized" || s == "401")) {
                        isPolling = false
                        progressBar.visibility = View.GONE
                        Toast.makeText(
                            this@PaymentActivity,
                            "Сессия истекла. Войдите заново.", Toast.LENGTH_LONG
                        ).show()
                        showRetryButton()
                        return@launch
                    }
                } catch (e: Exception) {
                    // A failed request is only logged; the loop waits and tries again.
                    Log.w("KingPayment", "Poll error: ${e.message}")
                }
                delay(3000L)
            }
            // All attempts ran without a terminal status.
            isPolling = false
            progressBar.visibility = View.GONE
            Toast.makeText(
                this@PaymentActivity,
                getString(R.string.payment_confirm_failed), Toast.LENGTH_LONG
            ).show()
            showRetryButton()
        }
    }

    /**
     * User wants to leave the payment screen. Stop any active poll, check payment
     * status ONCE with a hard timeout, then close. If the request hangs or fails
     * the screen is closed anyway.
     */
    private fun closePayment() {
        // Once finish has been called, further close requests (such as back plus a JS close) do
        // nothing, so only one check is launched.
        if (isFinishing) return
        // Cancelled first so the poll loop cannot finish the activity at the same time as this
        // check.
        pollJob?.cancel()
        pollJob = null
        isPolling = false
        val id = orderId ?: run { finish(); return }
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // On timeout withTimeoutOrNull gives null; "== true" turns both null and false into
            // not credited, and exceptions become false inside.
            val credited = withTimeoutOrNull(6_000L) {
                try {
                    val repo = StoreRepository(this@PaymentActivity)
                    val resp = repo.checkPayment(id)
                    resp.success &&
                        resp.status.lowercase() in setOf("confirmed", "completed", "paid", "success")
                } catch (_: Exception) { false }
            } == true
            if (credited) {
                setResult(RESULT_PAYMENT_SUCCESS)
                Toast.makeText(
                    this@PaymentActivity,
                    getString(R.string.payment_success), Toast.LENGTH_LONG
                ).show()
            }
            // Finishes in every case; without a confirmed payment setResult is not called here.
            finish()
        }
    }

    private fun showRetryButton() {
        btnClose.text = ""
        // The retry handler works once: the first tap restores the close label and listener, then
        // restarts polling.
        btnClose.setOnClickListener {
            btnClose.text = getString(R.string.close)
            btnClose.setOnClickListener { closePayment() }
            startPolling()
        }
    }

    override fun onBackPressed() {
        // Going through closePayment means that leaving with the back button still reports a
        // payment already confirmed.
        closePayment()
    }

    /** Exposed as `window.KingPay.close` in the payment WebView JS context. */
    private class JsCloseBridge(private val activity: PaymentActivity) {
        /**
         * WebView calls bridge methods on a background thread, so closePayment, which touches
         * views and activity state, is posted to the UI thread.
         */
        @JavascriptInterface
        fun close() { activity.runOnUiThread { activity.closePayment() } }
    }
}
