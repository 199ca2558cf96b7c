/*
 * Runs the app's main screen: a connection page with three tabs (connection, profiles, log) and
 * fragment pages for store, profile, support and settings, which showPage switches so only one is
 * visible at a time. The tunnel itself runs in VpnServiceImpl. The activity starts and stops it
 * with connect or disconnect intents and learns its state only through the status, stats and log
 * broadcasts that serviceEvents receives between onCreate and onDestroy. Profiles live in
 * ProfileStore, and loadProfiles redraws them using the reach map that the ping methods fill.
 * Account, subscription and remote-config work runs in lifecycleScope coroutines and writes
 * straight into binding.
 */
package com.valronia

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.databinding.ActivityMainBinding
import com.valronia.model.VpnConfig
import com.valronia.store.AuthManager
import com.valronia.store.ConnectionDiagnosticsHelper
import com.valronia.store.PaymentActivity
import com.valronia.store.ProfileFragment
import com.valronia.store.StoreFragment
import com.valronia.store.StoreRepository
import com.valronia.store.SupportFragment
import com.valronia.store.WhitelistCheckHelper
import com.valronia.store.WhitelistMonitorWorker
import com.valronia.update.UpdateManager
import com.valronia.update.model.UpdateInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main screen: connection, profiles, log, store, account and settings pages. */
class MainActivity : AppCompatActivity() {

    data class AppEntry(val label: String, val pkg: String, val icon: Drawable?)

    /** A stored profile; [config] is its `[qeli]` text. */
    data class Profile(val id: String, val name: String, val config: String)

    /**
     * Assigned in onCreate before the broadcast receiver is registered, so incoming broadcasts
     * always find the views.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Changed only by renderStatus, and true exactly while the last rendered status is
     * "connected". It picks the toggle's action and keeps an automatic pingAll from switching the
     * active profile.
     */
    var isConnected = false
    /**
     * Kept when a later "connected" status carries no ip, and cleared by any other status.
     */
    var clientIp = ""
    var pendingUpdateInfo: UpdateInfo? = null
    var updateUrl: String? = null

    /**
     * Lazy, so the first read in onCreate, which happens before super.onCreate, opens the file.
     * Keys used here are dark_theme (default true), log_autoscroll (true), auto_connect_launch
     * (false) and auto_probe_profiles (true).
     */
    private val prefs by lazy { getSharedPreferences("app_state", MODE_PRIVATE) }
    private val repo by lazy { StoreRepository(this) }
    /**
     * Holds the text behind the log view; appendLog caps it at 500 lines.
     */
    private val logLines = ArrayList<String>()
    /**
     * Maps a profile id to its last round trip in ms. -1 marks an unreachable server and a missing
     * key means never probed. The map lives only as long as this activity instance.
     */
    private val reach = HashMap<String, Long>()
    /**
     * The elapsedRealtime at which the status turned connected; uptime is counted from here.
     */
    private var connectedAt = 0L
    /**
     * The one auto-probe job. restartAutoProbe cancels it before starting another, so at most one
     * loop runs.
     */
    private var probeLoop: Job? = null
    /**
     * Set by applyRemoteConfig. While it is blank, the buy button opens the store page instead of
     * a link.
     */
    private var buyUrl = ""
    /**
     * Set by showConnectionAndConnect before the consent screen so that the consent callback knows
     * what to start. It is not cleared afterwards.
     */
    private var pendingConfig: VpnConfig? = null
    /**
     * One callback shared by both document launchers; a second request made before the first
     * returns replaces it.
     */
    private var documentPicked: ((Uri) -> Unit)? = null

    /**
     * A refused consent leaves the UI as it was; only RESULT_OK with a remembered config starts
     * the tunnel.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val config = pendingConfig
        if (it.resultCode == RESULT_OK && config != null) startVpnService(config)
    }
    private val payment = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        lifecycleScope.launch { handlePaymentResult(it) }
    }
    /**
     * The scanned text arrives under QrScannerActivity.EXTRA_TEXT and is imported like a pasted
     * link. A cancelled scan, or a result without text, does nothing.
     */
    private val qrScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val text = it.data?.getStringExtra(QrScannerActivity.EXTRA_TEXT)
        if (it.resultCode == RESULT_OK && text != null) importLink(text)
    }
    /**
     * A null uri, as from a cancelled picker, never reaches the callback.
     */
    private val createDocumentLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        uri?.let { documentPicked?.invoke(it) }
    }
    private val openDocumentLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { documentPicked?.invoke(it) }
    }
    /**
     * Only a refusal is reported; a grant needs no further action here.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(this, R.string.trusted_wifi_permission_denied, Toast.LENGTH_LONG).show()
    }

    /**
     * A status broadcast without a value is treated as "disconnected", missing counters are read
     * as 0, and a log broadcast without a line is ignored.
     */
    private val serviceEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                VpnServiceImpl.ACTION_STATUS -> renderStatus(
                    intent.getStringExtra("status") ?: "disconnected", intent.getStringExtra("error"), intent.getStringExtra("ip")
                )
                VpnServiceImpl.ACTION_STATS -> renderStats(
                    intent.getLongExtra("up", 0), intent.getLongExtra("down", 0),
                    intent.getLongExtra("totalUp", 0), intent.getLongExtra("totalDown", 0)
                )
                VpnServiceImpl.ACTION_LOG -> appendLog(intent.getStringExtra("line") ?: return)
            }
        }
    }

    /**
     * Every resource lookup of this activity, strings included, goes through the context that
     * QeliApp.localized returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(QeliApp.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so AppCompat applies the chosen mode to the first inflation;
        // dark is the default.
        AppCompatDelegate.setDefaultNightMode(
            if (prefs.getBoolean("dark_theme", true)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvVersion.text = getString(R.string.version_label, appVersion())
        bindButtons()
        val events = IntentFilter().apply {
            addAction(VpnServiceImpl.ACTION_STATUS); addAction(VpnServiceImpl.ACTION_STATS); addAction(VpnServiceImpl.ACTION_LOG)
        }
        // From Android 13 the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(serviceEvents, events, RECEIVER_NOT_EXPORTED)
        else registerReceiver(serviceEvents, events)
        // Shows the service's current state at once, so a tunnel that is already up looks
        // connected before its next broadcast arrives.
        renderStatus(VpnServiceImpl.liveStatus, null, null)
        loadProfiles()
        // After recreation, a restored settings fragment becomes visible again only if its
        // container is shown.
        if (supportFragmentManager.findFragmentById(R.id.viewSettings) != null) binding.viewSettings.visibility = View.VISIBLE
        initRemoteConfig()
        startUpdateChecks()
        WhitelistMonitorWorker.scheduleAdaptive(this)
        // Startup work and intent extras run only on a fresh start, not after a recreation such as
        // the theme switch. The probe loop is restarted either way and probes at once.
        if (savedInstanceState == null) {
            lifecycleScope.launch { startup() }
            handleExtras(intent)
        }
        restartAutoProbe(true)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed every time the screen comes back to the foreground, e.g. after a payment.
        lifecycleScope.launch { refreshSubscription() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExtras(intent)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(serviceEvents)
        super.onDestroy()
    }

    private suspend fun startup() {
        // A deleted account stops startup here: no profile reload, no subscription refresh and no
        // auto-connect.
        if (AuthManager.isAccountDeleted(this)) {
            showAccountDeletedDialog()
            return
        }
        reloadProfilesAfterLogin(this)
        refreshSubscription()
        // Wrapped so that a failure to reach FirebaseMessaging does not stop the auto-connect
        // below.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                lifecycleScope.launch { initAppFcmToken(token) }
            }
        }
        // Auto-connect runs last, after profiles were reloaded, so it uses the newest active
        // profile.
        if (prefs.getBoolean("auto_connect_launch", false)) showConnectionAndConnect()
    }

    /**
     * Both extras may be set at once. The support page opens second and so is the one left
     * showing. A missing ticket id gives -1.
     */
    private fun handleExtras(intent: Intent?) {
        intent ?: return
        if (intent.getBooleanExtra("open_store", false)) showStoreFragment()
        if (intent.getBooleanExtra("open_support", false)) showSupportScreen(intent.getIntExtra("support_ticket_id", -1))
    }

    private fun bindButtons() = with(binding) {
        navHome.setOnClickListener { showPage(viewConnection); lifecycleScope.launch { refreshSubscription() } }
        navStore.setOnClickListener { showStoreFragment() }
        navProfile.setOnClickListener { showFragment(binding.viewProfile, ProfileFragment()) }
        btnBuyKey.setOnClickListener {
            if (buyUrl.isNotBlank()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl))) else showStoreFragment()
        }
        btnSettings.setOnClickListener { showFragment(binding.viewSettings, SettingsFragment()) }
        btnTheme.setImageResource(if (prefs.getBoolean("dark_theme", true)) R.drawable.ic_sun else R.drawable.ic_moon)
        // Flipping the mode makes AppCompat recreate the activity. savedInstanceState is then
        // non-null, so startup does not run again. The sun icon is shown while dark mode is on.
        btnTheme.setOnClickListener {
            val dark = !prefs.getBoolean("dark_theme", true)
            prefs.edit().putBoolean("dark_theme", dark).apply()
            btnTheme.setImageResource(if (dark) R.drawable.ic_sun else R.drawable.ic_moon)
            AppCompatDelegate.setDefaultNightMode(if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Tab positions 0 to 2 must match the cases in showTab.
        for (title in listOf(R.string.tab_connection, R.string.tab_profiles, R.string.tab_log)) tabs.addTab(tabs.newTab().setText(title))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first tab is selected as soon as it is added, before the listener exists, so its
        // content is shown explicitly here.
        showTab(0)
        toggleVpn.setOnClickListener {
            // Stops whenever the service is running, even if it is not yet connected, so tapping
            // during "connecting" cancels.
            if (VpnServiceImpl.isRunning || isConnected) stopVpnService() else showConnectionAndConnect()
        }
        btnPing.setOnClickListener { pingActive() }
        btnCheckAll.setOnClickListener { lifecycleScope.launch { pingAll(true) } }
        btnImport.setOnClickListener { showImportChoice() }
        btnNewProfile.setOnClickListener { showConfigEditor() }
        btnRouting.setOnClickListener { openRoutingPage() }
        btnWhitelistCheck.setOnClickListener { checkWhitelist() }
        btnSpeedTest.setOnClickListener { runDiagnostics() }
        btnBannerClose.setOnClickListener { bannerContainer.visibility = View.GONE }
        btnLogCopy.setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.connection_log), tvLog.text))
            Toast.makeText(this@MainActivity, R.string.log_copied, Toast.LENGTH_SHORT).show()
        }
        // Clears both the buffer and the view, so later lines do not bring the old ones back.
        btnLogClear.setOnClickListener { logLines.clear(); tvLog.text = "" }
        renderAutoscroll()
        btnLogAutoscroll.setOnClickListener {
            // Flips the stored flag (default on) and relabels the button.
            prefs.edit().putBoolean("log_autoscroll", !prefs.getBoolean("log_autoscroll", true)).apply()
            renderAutoscroll()
        }
    }

    private fun renderAutoscroll() {
        binding.btnLogAutoscroll.setText(if (prefs.getBoolean("log_autoscroll", true)) R.string.log_scroll_on else R.string.log_scroll_off)
    }

    private fun showTab(position: Int) = with(binding) {
        // Position 0 shows the connection block and the stats, 1 the profile list and 2 the log.
        vpnBlockWrap.visibility = if (position == 0) View.VISIBLE else View.GONE
        statsCard.visibility = if (position == 0) View.VISIBLE else View.GONE
        viewProfiles.visibility = if (position == 1) View.VISIBLE else View.GONE
        logPanel.visibility = if (position == 2) View.VISIBLE else View.GONE
    }

    /** Shows one of the main pages and hides the others. */
    private fun showPage(page: View) = with(binding) {
        // Pages are compared by identity. The matching page is shown and the other four hidden; a
        // view that is not in this list hides all five.
        for (v in listOf(viewConnection, viewRouting, viewStore, viewProfile, viewSettings)) {
            v.visibility = if (v === page) View.VISIBLE else View.GONE
        }
    }

    /**
     * The fragment replaces whatever the container held; with backStack, Back restores the
     * previous one.
     */
    private fun showFragment(container: View, fragment: Fragment, backStack: Boolean = false) {
        showPage(container)
        val tx = supportFragmentManager.beginTransaction().replace(container.id, fragment)
        if (backStack) tx.addToBackStack(null)
        tx.commit()
    }

    fun showStoreFragment() = showFragment(binding.viewStore, StoreFragment())

    /**
     * Opened in the profile container with a back stack entry, so Back returns to the fragment
     * that was there before.
     */
    fun showSupportScreen(ticketId: Int = -1) = showFragment(binding.viewProfile, SupportFragment.newInstance(ticketId), true)

    fun closeSettingsPage() {
        // Removing the fragment also keeps onCreate from showing the settings container again
        // after recreation.
        supportFragmentManager.findFragmentById(R.id.viewSettings)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        showPage(binding.viewConnection)
        // The auto-probe setting may have changed; the interval is re-read by the loop itself.
        restartAutoProbe(false)
    }

    fun showConnectionAndConnect() {
        showPage(binding.viewConnection)
        binding.tabs.getTabAt(0)?.select()
        // Returns with a toast when there is no active profile, or when its text fails to parse or
        // validate; nothing is started in either case.
        val text = ProfileStore.activeProfileConfigText(this)
        if (text == null) {
            Toast.makeText(this, R.string.no_profiles, Toast.LENGTH_SHORT).show()
            return
        }
        val config = runCatching { VpnConfig.parse(text).also { it.validate() } }.getOrNull()
        if (config == null) {
            Toast.makeText(this, R.string.profile_config_invalid, Toast.LENGTH_LONG).show()
            return
        }
        pendingConfig = config
        // VpnService.prepare returns null once the user has consented, so the tunnel starts
        // directly. Otherwise the consent screen is shown and vpnConsent continues from there.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else startVpnService(config)
    }

    private fun startVpnService(config: VpnConfig) {
        // The connecting state is drawn at once; the service's own broadcasts replace it later.
        renderStatus("connecting", null, null)
        ContextCompat.startForegroundService(this, Intent(this, VpnServiceImpl::class.java)
            .setAction(VpnServiceImpl.ACTION_CONNECT).putExtra("config", config))
    }

    private fun stopVpnService() {
        // Only asks the service to disconnect; the UI changes when its status broadcast arrives.
        startService(Intent(this, VpnServiceImpl::class.java).setAction(VpnServiceImpl.ACTION_DISCONNECT))
    }

    private fun renderStatus(status: String, error: String?, ip: String?) = with(binding) {
        // connectedAt is set only on the change into connected, so repeated "connected" broadcasts
        // do not restart the uptime.
        val wasConnected = isConnected
        isConnected = status == "connected"
        if (isConnected) {
            if (!wasConnected) connectedAt = SystemClock.elapsedRealtime()
            clientIp = ip ?: clientIp
        } else {
            clientIp = ""
        }
        // Unknown status strings fall back to the disconnected look.
        val (text, color, hint) = when (status) {
            "connected" -> Triple(R.string.connected, R.color.status_connected, R.string.tap_to_disconnect)
            "connecting" -> Triple(R.string.connecting, R.color.status_connecting, R.string.tap_to_cancel)
            "reconnecting" -> Triple(R.string.reconnecting_lan, R.color.status_connecting, R.string.tap_to_cancel)
            "waiting_trusted_wifi" -> Triple(R.string.trusted_wifi_waiting, R.color.status_connecting, R.string.tap_to_cancel_resume)
            "error" -> Triple(R.string.error, R.color.status_error, R.string.tap_to_retry)
            else -> Triple(R.string.disconnected, R.color.status_disconnected, R.string.tap_to_connect)
        }
        tvStatus.setText(text)
        statusIndicator.setBackgroundColor(ContextCompat.getColor(this@MainActivity, color))
        ringGradient.setBackgroundColor(ContextCompat.getColor(this@MainActivity, color))
        tvRingHint.setText(hint)
        // The thumb moves by half the toggle's width when connected.
        toggleThumb.translationX = if (isConnected) toggleVpn.width / 2f else 0f
        // An error text wins over the step texts; states without a step text leave the line empty.
        tvConnectionStep.text = when {
            error != null -> error
            status == "waiting_trusted_wifi" -> getString(R.string.trusted_wifi_waiting_detail)
            status == "connecting" -> getString(R.string.status_starting)
            else -> ""
        }
        tvIp.text = if (isConnected) getString(R.string.ip_label, clientIp) else ""
        if (status == "connecting" || status == "reconnecting") vpnBorderAnim.start() else vpnBorderAnim.stop()
        if (!isConnected) {
            tvSpeed.text = ""
            tvUptime.text = ""
        }
        // When a connection ends, the whitelist monitor is scheduled again.
        if (wasConnected && !isConnected) WhitelistMonitorWorker.scheduleAdaptive(this@MainActivity)
    }

    private fun renderStats(up: Long, down: Long, totalUp: Long, totalDown: Long) = with(binding) {
        tvUp.text = Formatter.formatShortFileSize(this@MainActivity, totalUp)
        tvDown.text = Formatter.formatShortFileSize(this@MainActivity, totalDown)
        // The first two values are per-second rates; the totals go to tvUp and tvDown.
        tvSpeed.text = "↑ ${Formatter.formatShortFileSize(this@MainActivity, up)}/s  ↓ ${Formatter.formatShortFileSize(this@MainActivity, down)}/s"
        if (isConnected) {
            // Uptime in h:m:s, so 3725 s gives 01:02:05. It is written only while connected, and
            // renderStatus clears it otherwise.
            val secs = (SystemClock.elapsedRealtime() - connectedAt) / 1000
            tvUptime.text = getString(R.string.uptime, String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60))
        }
    }

    private fun appendLog(line: String) {
        logLines.add(line)
        // Beyond 500 lines the oldest line is dropped, and the whole text is rebuilt on every
        // call.
        if (logLines.size > 500) logLines.removeAt(0)
        binding.tvLog.text = logLines.joinToString("\n")
        // The scroll is posted so it runs after the view has laid out the new text.
        if (prefs.getBoolean("log_autoscroll", true)) binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }

    // ---- Account ----

    /** Signs in silently with the device id once, importing the auto-trial's or the account's key. */
    suspend fun ensureDeviceLogin() {
        // An already signed-in device imports the account key only when no profiles are stored.
        if (AuthManager.isLoggedIn(this)) {
            if (ProfileStore.load(this).isEmpty()) importAccountVpnKey(repo, null)
            return
        }
        // A failed or unsuccessful login returns quietly; since the device is still not logged in,
        // the next call tries again.
        val auth = runCatching { repo.deviceLogin() }.getOrNull() ?: return
        if (!auth.success) return
        if (auth.trialBlocked) Toast.makeText(this, R.string.trial_blocked_device, Toast.LENGTH_LONG).show()
        importAccountVpnKey(repo, auth.autoTrial?.vpnLink)
        if (auth.showReferralOffer) showReferralOffer()
    }

    /** Imports [link] when given, otherwise the account's own key. */
    suspend fun importAccountVpnKey(repo: StoreRepository, link: String?) {
        // A null or blank link falls back to connectVpnKey.
        if (link.isNullOrBlank()) {
            connectVpnKey(repo)
            return
        }
        val key = runCatching { repo.resolveVpnLink(link) }.getOrNull() ?: return
        // The list is redrawn only when the import succeeded; a link that does not resolve is
        // ignored.
        if (ProfileStore.importFromKeyUrl(this, key)) loadProfiles()
    }

    private fun showReferralOffer() {
        val view = layoutInflater.inflate(R.layout.dialog_referral, null)
        val code = view.findViewById<EditText>(R.id.etReferralCode)
        // The dialog is not cancelable, so the user must apply or skip. Apply refreshes the
        // subscription even if applying the code threw.
        AlertDialog.Builder(this)
            .setTitle(R.string.referral_offer_title)
            .setMessage(R.string.referral_offer_message)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.referral_offer_apply) { _, _ ->
                lifecycleScope.launch {
                    runCatching { maybeShowReferralApply(code.text.toString().trim(), repo) }
                    refreshSubscription()
                }
            }
            .setNegativeButton(R.string.referral_offer_skip) { _, _ ->
                lifecycleScope.launch { markReferralOfferDoneSafely(repo) }
            }
            .show()
    }

    /** Shows the account's days and end date; without a session (before the first login, after deletion) it asks nothing. */
    private suspend fun refreshSubscription() {
        // Without a token nothing is requested, and a failed request leaves the old values on
        // screen.
        if (AuthManager.getToken(this) == null) return
        val status = runCatching { repo.getSubscriptionStatus() }.getOrNull() ?: return
        // Negative day counts are shown as 0.
        binding.tvDaysBig.text = status.daysRemaining.coerceAtLeast(0).toString()
        binding.tvDaysWord.text = getString(R.string.sub_days_remaining, status.daysRemaining.coerceAtLeast(0))
        binding.tvSubDate.text = when {
            // Only the first ten characters of expiresAt are shown.
            status.isActive && status.expiresAt != null -> getString(R.string.sub_expires_at, status.expiresAt.take(10))
            status.isExpired -> getString(R.string.sub_status_expired)
            else -> getString(R.string.sub_status_none)
        }
    }

    fun showAccountDeletedDialog() {
        // The dialog is not cancelable. "Create" clears the deleted flag and reloads profiles and
        // subscription. "Later" keeps the flag, so the dialog returns on the next fresh start.
        AlertDialog.Builder(this)
            .setTitle(R.string.account_deleted_title)
            .setMessage(R.string.account_deleted_message)
            .setCancelable(false)
            .setPositiveButton(R.string.account_deleted_create) { _, _ ->
                AuthManager.clearAccountDeleted(this)
                showPage(binding.viewConnection)
                lifecycleScope.launch {
                    reloadProfilesAfterLogin(this@MainActivity)
                    refreshSubscription()
                }
            }
            .setNegativeButton(R.string.account_deleted_later, null)
            .show()
    }

    fun openPayment(paymentUrl: String, orderId: String) {
        // The result comes back to the payment launcher.
        payment.launch(Intent(this, PaymentActivity::class.java)
            .putExtra(PaymentActivity.EXTRA_PAYMENT_URL, paymentUrl)
            .putExtra(PaymentActivity.EXTRA_ORDER_ID, orderId))
    }

    // ---- Profiles ----

    fun loadProfiles() {
        val profiles = ProfileStore.load(this)
        val activeId = ProfileStore.activeId(this)
        binding.tvNoProfiles.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        // Rows are rebuilt from scratch on every call, so any change only needs a call to
        // loadProfiles.
        binding.profileList.removeAllViews()
        for (p in profiles) {
            val row = layoutInflater.inflate(R.layout.item_profile, binding.profileList, false)
            row.findViewById<TextView>(R.id.rowName).text = p.name
            // A profile whose text does not parse still gets a row, marked invalid.
            row.findViewById<TextView>(R.id.rowSub).text = runCatching {
                VpnConfig.parse(p.config).let { "${it.serverAddress}:${it.port} ${if (it.isUdp) "UDP" else "TCP"}" }
            }.getOrElse { getString(R.string.invalid_config_row) }
            renderReach(row.findViewById(R.id.rowReachMs), row.findViewById(R.id.rowReachDot), reach[p.id])
            row.setBackgroundResource(if (p.id == activeId) R.drawable.bg_row_active else R.drawable.bg_row)
            // Choosing a row makes it active and redraws the list to move the highlight.
            row.setOnClickListener {
                ProfileStore.setActive(this, p.id)
                Toast.makeText(this, getString(R.string.active_profile_toast, p.name), Toast.LENGTH_SHORT).show()
                loadProfiles()
            }
            binding.profileList.addView(row)
        }
        // With no active id, or an id missing from the list, the header shows the no-profiles
        // text.
        val active = profiles.firstOrNull { it.id == activeId }
        binding.tvActiveProfile.text = active?.name ?: getString(R.string.no_profiles)
        renderReach(binding.tvActiveReach, binding.activeReachDot, active?.let { reach[it.id] })
    }

    /**
     * null shows the ping hint in grey, a negative value the unreachable text in red, and anything
     * else the milliseconds in green.
     */
    private fun renderReach(text: TextView, dot: View, ms: Long?) {
        text.text = when {
            ms == null -> getString(R.string.reach_tap_ping)
            ms < 0 -> getString(R.string.reach_unreachable)
            else -> getString(R.string.latency_ms, ms)
        }
        val color = when {
            ms == null -> R.color.status_disconnected
            ms < 0 -> R.color.status_error
            else -> R.color.status_connected
        }
        dot.setBackgroundColor(ContextCompat.getColor(this, color))
    }

    private fun pingActive() {
        // Returns quietly when there is no active profile, when it no longer exists, or when its
        // text does not parse.
        val id = ProfileStore.activeId(this) ?: return
        val p = ProfileStore.load(this).firstOrNull { it.id == id } ?: return
        val cfg = runCatching { VpnConfig.parse(p.config) }.getOrNull() ?: return
        binding.tvActiveReach.setText(R.string.reach_checking)
        lifecycleScope.launch {
            reach[p.id] = measurePing(cfg, p)
            loadProfiles()
        }
    }

    /**
     * Probes every profile at once. An automatic run ([manual] false) also makes the fastest reachable
     * profile active while no tunnel is up.
     */
    suspend fun pingAll(manual: Boolean) {
        val profiles = ProfileStore.load(this)
        if (profiles.isEmpty()) return
        // Every profile is probed at the same time on the IO dispatcher; awaitAll keeps list order
        // and waits for the slowest probe.
        val results = withContext(Dispatchers.IO) {
            profiles.map { p -> async { pingProfile(p) to p } }.awaitAll()
        }
        for ((ms, p) in results) reach[p.id] = ms
        // Only reachable results (ms of at least 0) are sorted with RouteSortComparator, and the
        // first of them is taken.
        val fastest = results.filter { it.first >= 0 }.sortedWith(RouteSortComparator()).firstOrNull()?.second
        // Manual checks, and checks made during a connection, never change the active profile.
        if (!manual && !isConnected && fastest != null) ProfileStore.setActive(this, fastest.id)
        loadProfiles()
    }

    private fun restartAutoProbe(runImmediately: Boolean) {
        probeLoop?.cancel()
        // A new loop starts only while auto_probe_profiles is on; turning it off just cancels the
        // old loop.
        probeLoop = if (prefs.getBoolean("auto_probe_profiles", true)) {
            lifecycleScope.launch { autoProbeTimerLoop(this, runImmediately, prefs) }
        } else null
    }

    /** Round trip to the profile's server: TCP connect for TCP profiles, a datagram echo for UDP ones. */
    suspend fun probe(p: Profile): Long {
        // A profile that does not parse counts as unreachable (-1).
        val cfg = runCatching { VpnConfig.parse(p.config) }.getOrNull() ?: return -1L
        // A UDP profile's datagram goes to the server address and port from its config.
        return if (cfg.isUdp) udpPing(cfg, cfg.serverAddress) else tcpPing(cfg.serverAddress, cfg.port)
    }

    /** The tunnel's gateway: the first address of the client's /24. */
    fun gatewayOf(ip: String): String = ip.substringBeforeLast('.') + ".1"

    /**
     * Sends one zero byte and waits for any reply of up to 64 bytes. No reply within
     * PROBE_TIMEOUT_MS, or any error, gives -1.
     */
    suspend fun udpPing(cfg: VpnConfig, gateway: String): Long = withContext(Dispatchers.IO) {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = PROBE_TIMEOUT_MS
                // Connecting the datagram socket ties it to that peer, so replies from other
                // addresses are not received.
                socket.connect(InetSocketAddress(gateway, cfg.port))
                val start = SystemClock.elapsedRealtime()
                socket.send(DatagramPacket(ByteArray(1), 1))
                socket.receive(DatagramPacket(ByteArray(64), 64))
                SystemClock.elapsedRealtime() - start
            }
        } catch (e: Exception) {
            -1L
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    suspend fun tcpPing(host: String, port: Int): Long = withContext(Dispatchers.IO) {
        // Only the connect is timed; a refused or timed-out connect gives -1.
        val socket = Socket()
        // A cancelled probe closes the socket, which ends a connect still in progress.
        val closer = coroutineContext.job.invokeOnCompletion(onCancelling = true, handler = SocketCloser(this, socket))
        try {
            val start = SystemClock.elapsedRealtime()
            socket.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS)
            SystemClock.elapsedRealtime() - start
        } catch (e: Exception) {
            -1L
        } finally {
            // The cancel handler is removed before the socket closes, so it cannot fire after the
            // probe has ended; the socket is closed on every path.
            closer.dispose()
            runCatching { socket.close() }
        }
    }

    private fun showImportChoice() {
        // Item 0 opens the paste dialog and item 1 the QR scanner.
        AlertDialog.Builder(this)
            .setTitle(R.string.import_profile_title)
            .setItems(arrayOf(getString(R.string.add_paste_link), getString(R.string.add_scan_qr))) { _, which ->
                if (which == 0) showPasteLink() else scanQr()
            }
            .show()
    }

    private fun showPasteLink() {
        val input = EditText(this).apply { setHint(R.string.paste_link_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.paste_link_title)
            .setView(input)
            .setPositiveButton(R.string.import_config) { _, _ -> importLink(input.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun importLink(link: String) {
        // ProfileStore decides whether the text is a usable key link; on success the list is
        // redrawn.
        if (ProfileStore.importFromKeyUrl(this, link)) {
            Toast.makeText(this, R.string.imported_toast, Toast.LENGTH_SHORT).show()
            loadProfiles()
        } else {
            Toast.makeText(this, R.string.invalid_link, Toast.LENGTH_LONG).show()
        }
    }

    fun scanQr() {
        qrScan.launch(Intent(this, QrScannerActivity::class.java))
    }

    private fun showConfigEditor() {
        val view = layoutInflater.inflate(R.layout.dialog_config_editor, null)
        val name = view.findViewById<EditText>(R.id.editName)
        val config = view.findViewById<EditText>(R.id.editJson)
        AlertDialog.Builder(this)
            .setTitle(R.string.new_profile_title)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val text = config.text.toString()
                if (runCatching { VpnConfig.parse(text).validate() }.isFailure) {
                    Toast.makeText(this, R.string.invalid_config, Toast.LENGTH_LONG).show()
                } else {
                    // A blank name gets the default profile name; only text that parses and
                    // validates is saved.
                    ProfileStore.add(this, name.text.toString().trim().ifBlank { getString(R.string.default_profile_name) }, text)
                    loadProfiles()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun createDocument(fileName: String, onPicked: (Uri) -> Unit) {
        // The callback is stored before the launch so the launcher's result finds it; a device
        // without a picker gets a toast instead.
        documentPicked = onPicked
        runCatching { createDocumentLauncher.launch(fileName) }
            .onFailure { Toast.makeText(this, R.string.cannot_open_picker, Toast.LENGTH_LONG).show() }
    }

    fun openDocument(onPicked: (Uri) -> Unit) {
        documentPicked = onPicked
        // Any file type may be picked.
        runCatching { openDocumentLauncher.launch(arrayOf("*/*")) }
            .onFailure { Toast.makeText(this, R.string.cannot_open_picker, Toast.LENGTH_LONG).show() }
    }

    // ---- Settings, checks, remote config ----

    fun requestTrustedWifiPermissionsSafe() {
        try {
            // The permission is requested only when it is missing; an exception from the launch
            // shows the denial toast.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.trusted_wifi_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    private fun checkWhitelist() {
        binding.tvWhitelistStatus.setText(R.string.whitelist_check_running)
        lifecycleScope.launch {
            // force asks for a fresh check. UNKNOWN is shown as disabled when the helper is
            // switched off.
            val result = WhitelistCheckHelper.check(this@MainActivity, force = true)
            val verdict = getString(when (result.verdict) {
                WhitelistCheckHelper.Verdict.NORMAL -> R.string.whitelist_status_normal
                WhitelistCheckHelper.Verdict.WHITELIST_MODE -> R.string.whitelist_status_whitelist
                WhitelistCheckHelper.Verdict.NO_INTERNET -> R.string.whitelist_status_no_internet
                WhitelistCheckHelper.Verdict.VPN_OR_FOREIGN -> R.string.whitelist_status_vpn
                WhitelistCheckHelper.Verdict.UNKNOWN ->
                    if (WhitelistCheckHelper.isEnabled()) R.string.whitelist_status_unknown else R.string.whitelist_status_disabled
            })
            // The check time is formatted with the device's 12- or 24-hour setting.
            binding.tvWhitelistStatus.text = verdict + "\n" +
                getString(R.string.whitelist_checked_at, DateFormat.getTimeFormat(this@MainActivity).format(result.checkedAt))
        }
    }

    private fun runDiagnostics() {
        // A missing active profile and an unparsable one both show the no-profiles toast.
        val cfg = ProfileStore.activeProfileConfigText(this)?.let { runCatching { VpnConfig.parse(it) }.getOrNull() }
        if (cfg == null) {
            Toast.makeText(this, R.string.no_profiles, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val result = ConnectionDiagnosticsHelper.runDiagnostics(cfg.serverAddress, cfg.port)
            // The summary goes to the log as well as to the dialog.
            appendLog(result.summary)
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.check_servers)
                .setMessage(result.summary)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    private fun initRemoteConfig() {
        // Failures while setting up remote config are swallowed, so the screen keeps its built-in
        // texts.
        runCatching {
            val rc = FirebaseRemoteConfig.getInstance()
            // applyRemoteConfig runs after the defaults load and again after the fetch completes,
            // whether or not it succeeded; the update listener covers later changes.
            rc.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener { applyRemoteConfig(rc) }
            rc.fetchAndActivate().addOnCompleteListener { applyRemoteConfig(rc) }
            rc.addOnConfigUpdateListener(RemoteConfigUpdateListener(rc, this))
        }
    }

    /** Shows the banner and the buy button's text and link from remote config. */
    fun applyRemoteConfig(rc: FirebaseRemoteConfig) {
        val banner = rc.getString("banner_text")
        // A blank banner text hides the banner, and a blank button text falls back to the built-in
        // label.
        binding.bannerContainer.visibility = if (banner.isBlank()) View.GONE else View.VISIBLE
        binding.tvBannerText.text = banner
        binding.btnBuyKey.text = rc.getString("buy_button_text").ifBlank { getString(R.string.buy_key) }
        buyUrl = rc.getString("buy_button_url")
    }

    // ---- Version ----

    fun currentVersionCode(): Long = UpdateManager.currentVersionCode(this)

    /**
     * Falls back to BuildConfig.VERSION_NAME when the lookup throws or returns null.
     */
    fun appVersion(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: BuildConfig.VERSION_NAME

    companion object {
        /**
         * Used as both the UDP read timeout and the TCP connect timeout, so a probe slower than
         * 3000 ms reports -1.
         */
        private const val PROBE_TIMEOUT_MS = 3000
    }
}
