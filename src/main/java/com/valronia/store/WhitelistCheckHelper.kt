package com.valronia.store

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.VpnServiceImpl
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Whitelist-gate detector: infers the carrier's filtering mode from three groups of sites
 * (whitelist, normal, blocked). A site counts as reachable when an HTTPS HEAD request returns
 * a real HTTP code (100–599). The per-group majority gives a [Verdict].
 * Site groups are remote-tunable via RC `whitelist_check_sites` (JSON `{whitelist,normal,blocked}`);
 * kill-switch via RC `whitelist_check_enabled`.
 */
object WhitelistCheckHelper {

    // ── Verdict ─────────────────────────────────────────────────────────────────────────
    enum class Verdict { NORMAL, WHITELIST_MODE, NO_INTERNET, VPN_OR_FOREIGN, UNKNOWN }

    data class CheckResult(
        val verdict: Verdict,
        val whitelistReachable: Int,
        val whitelistTotal: Int,
        val normalReachable: Int,
        val normalTotal: Int,
        val blockedReachable: Int,
        val blockedTotal: Int,
        val checkedAt: Long,
        val measuredThroughVpn: Boolean,
    )

    // ── Default site groups (used until RC overrides via `whitelist_check_sites`) ──────
    private val DEFAULT_WHITELIST = listOf(
        "https://yandex.ru/",
        "https://vk.com/",
        "https://www.gosuslugi.ru/",
        "https://mail.ru/",
    )
    private val DEFAULT_NORMAL = listOf(
        "https://habr.com/",
        "https://4pda.to/",
        "https://www.google.com/",
        "https://wikipedia.org/",
    )
    private val DEFAULT_BLOCKED = listOf(
        "https://www.instagram.com/",
        "https://x.com/",
        "https://rutracker.org/",
    )

    /**
     * These names identify the stored snapshot, so renaming any key loses the previously stored
     * result.
     */
    private const val PREFS_NAME = "whitelist_check_prefs"
    private const val KEY_LAST_VERDICT = "last_verdict"
    private const val KEY_LAST_W_REACH = "last_w_reach"
    private const val KEY_LAST_W_TOTAL = "last_w_total"
    private const val KEY_LAST_N_REACH = "last_n_reach"
    private const val KEY_LAST_N_TOTAL = "last_n_total"
    private const val KEY_LAST_B_REACH = "last_b_reach"
    private const val KEY_LAST_B_TOTAL = "last_b_total"
    private const val KEY_LAST_CHECKED_AT = "last_checked_at"
    private const val KEY_LAST_THROUGH_VPN = "last_through_vpn"

    private const val PROBE_CONNECT_TIMEOUT_MS = 3_000
    private const val PROBE_READ_TIMEOUT_MS = 3_000

    /** Maximum age of a stored result that [freshWhitelistVerdict] still returns. */
    const val FRESH_FOR_ERRORS_MS = 30 * 60 * 1_000L

    private val RC_KEY_ENABLED = "whitelist_check_enabled"
    private val RC_KEY_SITES = "whitelist_check_sites"

    // ── Pure decision (unit-tested) ────────────────────────────────────────────────
    /**
     * Majority logic (each group "accessible" when STRICTLY MORE THAN HALF its targets are reachable):
     *   W && N && B → measured through the tunnel ⇒ NORMAL; otherwise ⇒ VPN_OR_FOREIGN.
     *   W && N && !B → NORMAL. W && !N && !B → WHITELIST_MODE.
     *   !W && !N && !B → NO_INTERNET. Anything else → VPN_OR_FOREIGN.
     */
    fun computeVerdict(
        whitelistReachable: Int, whitelistTotal: Int,
        normalReachable: Int,    normalTotal: Int,
        blockedReachable: Int,   blockedTotal: Int,
        measuredThroughVpn: Boolean,
    ): Verdict {
        // Worked numbers for the majority rule: 3 of 4 is accessible, 2 of 4 is not (an exact half
        // fails), 2 of 3 is accessible.
        val w = majority(whitelistReachable, whitelistTotal)
        val n = majority(normalReachable, normalTotal)
        val b = majority(blockedReachable, blockedTotal)
        return when {
            // All three groups open over the carrier route means no filtering applies, so the
            // route is treated as foreign; over the tunnel the same result is the expected healthy
            // state.
            w && n && b -> if (measuredThroughVpn) Verdict.NORMAL else Verdict.VPN_OR_FOREIGN
            w && n && !b -> Verdict.NORMAL               // blocked sites unreachable → not in gate mode
            w && !n && !b -> Verdict.WHITELIST_MODE      // ONLY white-list sites work → carrier gate
            !w && !n && !b -> Verdict.NO_INTERNET        // nothing reachable
            else -> Verdict.VPN_OR_FOREIGN               // inconsistent → treat as foreign route
        }
    }

    // ── Persistence ─────────────────────────────────────────────────────────────────
    fun lastResult(context: Context): CheckResult? {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val verdictStr = p.getString(KEY_LAST_VERDICT, null) ?: return null
        // A stored name that no longer matches a Verdict constant yields null instead of throwing.
        val verdict = try { Verdict.valueOf(verdictStr) } catch (_: Exception) { return null }
        return CheckResult(
            verdict = verdict,
            whitelistReachable = p.getInt(KEY_LAST_W_REACH, 0),
            whitelistTotal = p.getInt(KEY_LAST_W_TOTAL, 0),
            normalReachable = p.getInt(KEY_LAST_N_REACH, 0),
            normalTotal = p.getInt(KEY_LAST_N_TOTAL, 0),
            blockedReachable = p.getInt(KEY_LAST_B_REACH, 0),
            blockedTotal = p.getInt(KEY_LAST_B_TOTAL, 0),
            checkedAt = p.getLong(KEY_LAST_CHECKED_AT, 0L),
            measuredThroughVpn = p.getBoolean(KEY_LAST_THROUGH_VPN, false),
        )
    }

    /** The verdict of the last stored check if it is no older than [FRESH_FOR_ERRORS_MS], else null. */
    fun freshWhitelistVerdict(context: Context): Verdict? {
        val r = lastResult(context) ?: return null
        val age = System.currentTimeMillis() - r.checkedAt
        return r.verdict.takeIf { age <= FRESH_FOR_ERRORS_MS }
    }

    // ── RC gate (kill-switch) ───────────────────────────────────────────────────────
    fun isEnabled(): Boolean = try {
        FirebaseRemoteConfig.getInstance().getBoolean(RC_KEY_ENABLED)
    } catch (_: Exception) {
        true // default-on when RC is unavailable
    }

    // ── One-shot probe ──────────────────────────────────────────────────────────────
    private const val CACHE_TTL_MS = 5 * 60 * 1_000L

    suspend fun check(context: Context, force: Boolean = false): CheckResult = withContext(Dispatchers.IO) {
        // When disabled, the result is neither cached nor stored, so the previously stored result
        // stays as it was.
        if (!isEnabled()) {
            return@withContext CheckResult(
                Verdict.UNKNOWN, 0, 0, 0, 0, 0, 0,
                checkedAt = System.currentTimeMillis(),
                measuredThroughVpn = false,
            )
        }

        // The cache TTL (5 min) is shorter than FRESH_FOR_ERRORS_MS (30 min), so a result too old
        // to be reused here can still be reported by freshWhitelistVerdict.
        if (!force) {
            val cached = lastResult(context)
            if (cached != null && (System.currentTimeMillis() - cached.checkedAt) < CACHE_TTL_MS) {
                return@withContext cached
            }
        }

        val groups = resolveGroups()
        // The tunnel state is read once, so the whole check uses one routing decision even if the
        // tunnel changes while probing.
        val tunnelUp = isTunnelUp()
        val underlyingNet = underlyingNetwork(context, tunnelUp)

        val probe: (String) -> Boolean = { host -> probeHost(host, underlyingNet) }

        // Groups run one after another and hosts within a group run in parallel, so the check
        // takes roughly three rounds of the probe timeouts at worst.
        val wCount = countReachable(groups.first, probe)
        val nCount = countReachable(groups.second, probe)
        val bCount = countReachable(groups.third, probe)

        // Measured through the tunnel when it is up and no non-VPN network was found to probe over.
        val measuredThroughVpn = tunnelUp && (underlyingNet == null)

        val verdict = computeVerdict(
            whitelistReachable = wCount.first, whitelistTotal = wCount.second,
            normalReachable = nCount.first,    normalTotal = nCount.second,
            blockedReachable = bCount.first,   blockedTotal = bCount.second,
            measuredThroughVpn = measuredThroughVpn,
        )

        val result = CheckResult(
            verdict = verdict,
            whitelistReachable = wCount.first, whitelistTotal = wCount.second,
            normalReachable = nCount.first,    normalTotal = nCount.second,
            blockedReachable = bCount.first,   blockedTotal = bCount.second,
            checkedAt = System.currentTimeMillis(),
            measuredThroughVpn = measuredThroughVpn,
        )
        // apply() writes asynchronously, so a lastResult call made right after may still see the
        // previous snapshot.
        store(context, result)
        result
    }

    /** Probe a group's targets in parallel and return (reachable, total). */
    private suspend fun countReachable(
        urls: List<String>,
        probe: (String) -> Boolean,
    ): Pair<Int, Int> = coroutineScope {
        // The async children inherit Dispatchers.IO from check, which suits the blocking probe
        // calls.
        val results = urls.map { host -> async { if (probe(host)) 1 else 0 } }.awaitAll()
        // The total counts every listed URL, including duplicates and non-HTTPS ones, which always
        // count as unreachable.
        results.sum() to urls.size
    }

    /** Persists a snapshot of a check result. */
    private fun store(context: Context, r: CheckResult) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_VERDICT, r.verdict.name)
            .putLong(KEY_LAST_CHECKED_AT, r.checkedAt)
            .putBoolean(KEY_LAST_THROUGH_VPN, r.measuredThroughVpn)
            .putInt(KEY_LAST_W_REACH, r.whitelistReachable)
            .putInt(KEY_LAST_W_TOTAL, r.whitelistTotal)
            .putInt(KEY_LAST_N_REACH, r.normalReachable)
            .putInt(KEY_LAST_N_TOTAL, r.normalTotal)
            .putInt(KEY_LAST_B_REACH, r.blockedReachable)
            .putInt(KEY_LAST_B_TOTAL, r.blockedTotal)
            .apply()
    }

    /**
     * Is the app's tunnel up right now? True when the service is running and liveStatus is "connected".
     */
    private fun isTunnelUp(): Boolean = try {
        VpnServiceImpl.isRunning && VpnServiceImpl.liveStatus == "connected"
    } catch (_: Exception) { false }

    /**
     * Find a non-VPN underlying network to measure through, when the tunnel is up.
     * Returns null when the tunnel isn't up OR no non-VPN network is available (caller
     * treats null + tunnelUp as "measured through the tunnel").
     */
    private fun underlyingNetwork(context: Context, tunnelUp: Boolean): Network? {
        // Without the tunnel, null makes probes use the default route.
        if (!tunnelUp) return null
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = cm.allNetworks
            // Find any Internet network whose NOT_VPN capability is present; that's the underlying carrier.
            networks.firstOrNull { net ->
                val caps: NetworkCapabilities = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
                // NOT_VPN must be present, so the tunnel network itself never matches.
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } catch (_: Exception) { null }
    }

    /** Single probe — true iff an HTTPS exchange with a real code (100–599) came back within timeouts. */
    private fun probeHost(url: String, network: Network?): Boolean = try {
        // Network.openConnection binds the socket to that network, which bypasses the tunnel. A
        // null network falls back to the default route.
        val connection = network?.openConnection(URL(url)) ?: URL(url).openConnection()
        val https = connection as? HttpsURLConnection ?: return false
        https.connectTimeout = PROBE_CONNECT_TIMEOUT_MS
        https.readTimeout = PROBE_READ_TIMEOUT_MS
        // HEAD avoids downloading a body, so only the status line matters.
        https.requestMethod = "HEAD"
        // Redirects are not followed; the first reply decides.
        https.instanceFollowRedirects = false

        try {
            https.connect()
            val code = https.responseCode
            // Any real HTTP code, 4xx included, counts as reachable.
            code in 100..599
        } finally {
            // disconnect runs on both success and failure, so no connection is left open.
            https.disconnect()
        }
    } catch (_: Exception) { false }

    private fun resolveGroups(): Triple<List<String>, List<String>, List<String>> {
        // If RC cannot be read, the empty string makes parseGroups return all defaults.
        val json = try {
            FirebaseRemoteConfig.getInstance().getString(RC_KEY_SITES)
        } catch (_: Exception) { "" }
        return parseGroups(json)
    }

    /** Parse `{whitelist:[..],normal:[..],blocked:[..]}` from RC JSON; malformed, missing or empty
     *  groups fall back to the defaults. */
    internal fun parseGroups(json: String): Triple<List<String>, List<String>, List<String>> {
        try {
            if (json.isBlank()) return Triple(DEFAULT_WHITELIST, DEFAULT_NORMAL, DEFAULT_BLOCKED)
            val root = JSONObject(json)
            fun group(key: String, default: List<String>): List<String> {
                val arr = root.optJSONArray(key) ?: return default
                // Blank entries are dropped. Entries are not checked to be URLs; probeHost rejects
                // bad ones as unreachable.
                val list = (0 until arr.length()).mapNotNull { i -> arr.optString(i)?.takeIf { it.isNotBlank() } }
                // Fallback is per group, so RC can override one group and leave the others at
                // their defaults.
                return list.ifEmpty { default }
            }
            return Triple(
                group("whitelist", DEFAULT_WHITELIST),
                group("normal", DEFAULT_NORMAL),
                group("blocked", DEFAULT_BLOCKED),
            )
        } catch (_: Exception) {
            // Invalid JSON replaces all three groups with the defaults, never a partial mix.
            return Triple(DEFAULT_WHITELIST, DEFAULT_NORMAL, DEFAULT_BLOCKED)
        }
    }

    /** A group is "accessible" when STRICTLY MORE THAN HALF its targets are reachable.
     *  An empty group counts as not accessible. */
    private fun majority(reachable: Int, total: Int): Boolean = total > 0 && reachable * 2 > total
}
