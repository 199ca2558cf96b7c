package com.valronia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's API server (the host behind StringObfuscator.getApiBaseUrl()).
 *
 * A real HTTP server on 127.0.0.1 that answers every path the app calls through ApiClient, keeping its
 * state in memory: device and e-mail accounts with Bearer tokens (an unknown or revoked token gets 401;
 * an expired one is refused by the API but renewed by /api/app/auth/refresh), subscriptions, one trial
 * per device, tariffs, promo codes, referral codes, VPN keys issued as `qeli://` links (base64url of a
 * `[qeli]` profile pointing at [keyHost]:[keyPort]), support tickets, the app version, error reports and
 * FCM tokens. Payment orders stay `pending`: only a test's own [markPaid] pays one.
 * PaymentActivity loads only https pages, so payment URLs are built from [paymentBase]; the same page
 * is served here over plain http at /pay/<order id>.
 */
class ApiServer private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    // Settings tests may change.
    @Volatile var keyHost = "127.0.0.1"
    @Volatile var keyPort = 51820
    @Volatile var paymentBase = "https://127.0.0.1:${server.address.port}"
    @Volatile var autoTrialDays = 3
    @Volatile var trialDays = 3
    @Volatile var versionInfo: JSONObject? = null

    class Account(val id: String, var deviceId: String?, var email: String?, val referralCode: String) {
        val createdAt = System.currentTimeMillis()
        var expiresAt: Long? = null
        var tariffDays: Int? = null
        var trialUsed = false
        var referredBy: String? = null
        var referralCount = 0
        var referralEarnedDays = 0
        var showReferralOffer = true
        var fcmToken: String? = null
        var vpnLink: String? = null
        var consent: JSONObject? = null
        val usedPromos = mutableSetOf<String>()
    }
    class Order(val id: String, val accountId: String, val days: Int, var status: String = "pending")
    class Message(val id: Int, val sender: String, val body: String, val createdAt: Long = System.currentTimeMillis())
    class Ticket(val id: Int, val accountId: String, val category: String, val subject: String) {
        var status = "open"
        var userUnread = false
        val createdAt = System.currentTimeMillis()
        var updatedAt = createdAt
        val messages = mutableListOf<Message>()
    }
    private class Token(val accountId: String, var expired: Boolean = false)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private val trialDevices = HashSet<String>()
    private val orders = LinkedHashMap<String, Order>()
    private val tickets = LinkedHashMap<Int, Ticket>()
    private val emailCodes = HashMap<String, String>()
    private val reports = mutableListOf<JSONObject>()
    private var nextAccount = 100001
    private var nextTicket = 1
    private var nextMessage = 1
    private var nextAddress = 2

    /** Tariffs: days to price in RUB; save_percent is worked out against the monthly price. */
    val tariffs = linkedMapOf(30 to 199.0, 90 to 499.0, 180 to 899.0, 365 to 1490.0)
    /** Promo codes: code to bonus days. Each code works once per account. */
    val promoCodes = mapOf("WELCOME10" to 10, "QELI7" to 7)
    val referralBonusDays = 7
    val maxReferrals = 10

    // ---- what tests read or do (the server's own side) ----
    fun account(id: String): Account? = synchronized(lock) { accounts[id] }
    fun accountByDevice(deviceId: String): Account? = synchronized(lock) { accounts.values.firstOrNull { it.deviceId == deviceId } }
    fun ticket(id: Int): Ticket? = synchronized(lock) { tickets[id] }
    fun order(id: String): Order? = synchronized(lock) { orders[id] }
    fun errorReports(): List<JSONObject> = synchronized(lock) { reports.toList() }
    /** The code last mailed to [email] by /api/app/auth/send-code, or null. */
    fun emailCode(email: String): String? = synchronized(lock) { emailCodes[email.lowercase()] }
    /** Pays a pending order: the subscription grows by the tariff's days. */
    fun markPaid(orderId: String): Boolean = synchronized(lock) {
        val o = orders[orderId]?.takeIf { it.status == "pending" } ?: return false
        val a = accounts[o.accountId] ?: return false
        o.status = "paid"
        extend(a, o.days); a.tariffDays = o.days
        true
    }
    /** Marks a token expired: API calls with it get 401, /auth/refresh still renews it. */
    fun expireToken(token: String) = synchronized(lock) { tokens[token]?.expired = true }
    /** Forgets a token altogether: refresh refuses it too. */
    fun revokeToken(token: String) = synchronized(lock) { tokens.remove(token) != null }
    fun adminReply(ticketId: Int, body: String): Boolean = synchronized(lock) {
        val t = tickets[ticketId] ?: return false
        t.messages.add(Message(nextMessage++, "admin", body)); t.status = "pending"; t.userUnread = true
        t.updatedAt = System.currentTimeMillis(); true
    }
    fun closeTicket(ticketId: Int) = synchronized(lock) { tickets[ticketId]?.status = "closed" }

    fun stop() = server.stop(0)

    // ---- HTTP ----
    private class Reply(val code: Int, val json: JSONObject)
    private fun ok(vararg kv: Pair<String, Any?>) = Reply(200, obj(true, *kv))
    private fun fail(code: Int, error: String, message: String? = null) =
        Reply(code, JSONObject().put("success", false).put("error", error).apply { if (message != null) put("message", message) })
    private fun obj(success: Boolean, vararg kv: Pair<String, Any?>) =
        JSONObject().put("success", success).apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/pay/")) {
                val o = order(path.removePrefix("/pay/"))
                val html = if (o == null) "<html><body>No such order</body></html>"
                else "<html><body><h1>Order ${o.id}</h1><p>${o.days} days: ${o.status}</p></body></html>"
                return send(ex, if (o == null) 404 else 200, html, "text/html; charset=utf-8")
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) {
                return send(ex, 400, fail(400, "bad_json").json.toString())
            }
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val r = synchronized(lock) { route(ex.requestMethod, path, body, bearer) }
            send(ex, r.code, r.json.toString())
        } catch (e: Exception) {
            send(ex, 500, fail(500, "server_error", e.toString()).json.toString())
        }
    }

    private fun send(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=utf-8") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, b: JSONObject, bearer: String?): Reply {
        when ("$method $path") {
            "POST /api/app/device/login" -> return deviceLogin(b)
            "POST /api/app/auth/refresh" -> {
                val t = bearer?.let { tokens[it] }?.takeIf { accounts.containsKey(it.accountId) }
                    ?: return Reply(401, JSONObject().put("detail", "invalid_token"))
                tokens.remove(bearer)
                val a = accounts.getValue(t.accountId)
                return ok("token" to newToken(a), "user" to user(a))
            }
            "POST /api/app/auth/send-code" -> {
                val email = b.optString("email").trim().lowercase()
                if (!email.contains("@")) return fail(400, "invalid_email", "Invalid e-mail")
                emailCodes[email] = (100000 + random.nextInt(900000)).toString()
                return ok("message" to "code sent")
            }
            "POST /api/app/auth/verify-code" -> return verifyCode(b)
            "POST /api/app/error-report" -> {
                val arr = b.optJSONArray("reports") ?: return fail(400, "no_reports")
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { reports.add(it) }
                return ok("accepted" to arr.length())
            }
            "GET /api/app/version" -> return versionInfo?.let { Reply(200, JSONObject(it.toString())) }
                ?: fail(404, "no_version")
        }
        val tok = bearer?.let { tokens[it] }
        val a = tok?.takeIf { !it.expired }?.let { accounts[it.accountId] }
            ?: return Reply(401, JSONObject().put("detail", "unauthorized"))
        val ticketPath = Regex("/api/app/support/tickets/(\\d+)(/reply)?").matchEntire(path)
        if (ticketPath != null) {
            val t = tickets[ticketPath.groupValues[1].toInt()]?.takeIf { it.accountId == a.id }
                ?: return fail(404, "ticket_not_found")
            if (method == "GET" && ticketPath.groupValues[2].isEmpty()) {
                t.userUnread = false
                val msgs = JSONArray()
                t.messages.forEach { msgs.put(JSONObject().put("id", it.id).put("sender", it.sender).put("body", it.body).put("created_at", iso(it.createdAt))) }
                return ok("ticket" to ticketJson(t), "messages" to msgs)
            }
            if (method == "POST" && ticketPath.groupValues[2].isNotEmpty()) {
                val text = b.optString("body").trim()
                if (text.isEmpty()) return fail(400, "empty_message")
                if (t.status == "closed") return fail(409, "ticket_closed", "Ticket is closed")
                t.messages.add(Message(nextMessage++, "user", text)); t.status = "open"; t.updatedAt = System.currentTimeMillis()
                return ok("message" to "sent")
            }
        }
        return when ("$method $path") {
            "GET /api/app/subscription/tariffs" -> {
                val arr = JSONArray()
                val monthly = tariffs.getValue(30)
                tariffs.forEach { (days, price) ->
                    val save = (100 - price * 100 / (monthly * days / 30)).toInt().coerceAtLeast(0)
                    arr.put(JSONObject().put("days", days).put("price", price).put("currency", "RUB")
                        .put("label", if (days >= 365) "${days / 365} year" else if (days == 30) "1 month" else "${days / 30} months").put("save_percent", save))
                }
                ok("tariffs" to arr, "trial_days" to trialDays, "trial_enabled" to !trialBlocked(a))
            }
            "GET /api/app/subscription/status" -> Reply(200, subscription(a).apply {
                put("success", true).put("has_subscription", a.expiresAt != null).put("tariff_days", a.tariffDays ?: 0)
                put("trial_used", a.trialUsed).put("referral_code", a.referralCode)
                put("referral_count", a.referralCount).put("referral_earned_days", a.referralEarnedDays)
            })
            "POST /api/app/payment/create" -> {
                val days = b.optInt("tariff_days")
                if (days !in tariffs) return fail(400, "invalid_tariff", "Unknown tariff")
                val promo = b.optString("promo_code", "")
                if (promo.isNotEmpty() && promo.uppercase() !in promoCodes) return fail(400, "invalid_promo", "Unknown promo code")
                val id = "ord_${orders.size + 1}_${hex(4)}"
                orders[id] = Order(id, a.id, days)
                ok("order_id" to id, "payment_url" to "$paymentBase/pay/$id")
            }
            "POST /api/app/payment/check" -> {
                val o = orders[b.optString("order_id")]?.takeIf { it.accountId == a.id }
                    ?: return fail(404, "order_not_found")
                if (o.status == "paid") ok("status" to "paid", "subscription" to subscription(a)) else ok("status" to o.status)
            }
            "POST /api/app/trial/activate" -> {
                if (trialBlocked(a)) return fail(409, "trial_used", "Trial already used on this device")
                grantTrial(a, trialDays)
                ok("message" to "trial activated", "vpn_link" to keyFor(a), "subscription" to subscription(a))
            }
            "POST /api/app/promo/apply" -> {
                val code = b.optString("code").trim().uppercase()
                val days = promoCodes[code] ?: return fail(404, "invalid_promo", "Unknown promo code")
                if (!a.usedPromos.add(code)) return fail(409, "promo_already_used", "Promo code already used")
                extend(a, days)
                ok("message" to "+$days days", "bonus_days" to days, "new_expires_at" to iso(a.expiresAt!!))
            }
            "POST /api/app/referral/apply" -> {
                val code = b.optString("code").trim().uppercase()
                val inviter = accounts.values.firstOrNull { it.referralCode == code }
                    ?: return fail(404, "invalid_code", "Unknown referral code")
                when {
                    inviter.id == a.id -> fail(400, "own_code", "Own code")
                    a.referredBy != null -> fail(409, "already_referred", "A referral code was already applied")
                    inviter.referralCount >= maxReferrals -> fail(409, "limit_reached", "Referral limit reached")
                    else -> {
                        a.referredBy = inviter.id; a.showReferralOffer = false
                        inviter.referralCount++; inviter.referralEarnedDays += referralBonusDays
                        extend(inviter, referralBonusDays); extend(a, referralBonusDays)
                        ok("message" to "+$referralBonusDays days", "bonus_days" to referralBonusDays)
                    }
                }
            }
            "POST /api/app/referral/offer-done" -> { a.showReferralOffer = false; ok() }
            "GET /api/app/referral/status" -> ok("referral_code" to a.referralCode, "referral_count" to a.referralCount,
                "referral_earned_days" to a.referralEarnedDays, "max_referrals" to maxReferrals)
            "GET /api/app/profile" -> ok("config" to if (active(a)) keyFor(a) else null)
            "POST /api/app/vpn-key" -> {
                if (!active(a)) return fail(403, "no_subscription", "No active subscription")
                val existing = a.vpnLink != null
                ok("vpn_link" to keyFor(a), "has_existing_key" to existing)
            }
            "GET /api/app/profile/full" -> Reply(200, subscription(a).apply {
                put("success", true).put("account_id", a.id).put("email", a.email ?: JSONObject.NULL).put("nickname", "user${a.id}")
                put("created_at", iso(a.createdAt)).put("has_subscription", a.expiresAt != null).put("trial_used", a.trialUsed)
                put("referral_code", a.referralCode).put("referral_count", a.referralCount).put("referral_earned_days", a.referralEarnedDays)
            })
            "POST /api/app/fcm-token" -> {
                val t = b.optString("fcm_token").trim()
                if (t.isEmpty()) return fail(400, "empty_token")
                a.fcmToken = t; ok()
            }
            "POST /api/app/consent" -> { a.consent = b; ok() }
            "POST /api/app/support" -> {
                val message = b.optString("message").trim()
                if (message.isEmpty()) return fail(400, "empty_message", "Message is empty")
                val t = Ticket(nextTicket++, a.id, b.optString("category"), b.optString("subject").trim().ifEmpty { message.take(40) })
                t.messages.add(Message(nextMessage++, "user", message)); tickets[t.id] = t
                ok("ticket_id" to t.id, "message" to "ticket created")
            }
            "GET /api/app/support/tickets" -> {
                val mine = tickets.values.filter { it.accountId == a.id }.sortedByDescending { it.updatedAt * 1000 + it.id }
                val arr = JSONArray(); mine.forEach { arr.put(ticketJson(it)) }
                ok("tickets" to arr, "unread" to mine.count { it.userUnread })
            }
            "DELETE /api/app/account" -> {
                accounts.remove(a.id); tokens.values.removeIf { it.accountId == a.id }
                tickets.values.removeIf { it.accountId == a.id }
                ok("message" to "account deleted")
            }
            else -> fail(404, "not_found", "$method $path")
        }
    }

    private fun deviceLogin(b: JSONObject): Reply {
        val deviceId = b.optString("device_id").trim().takeIf { it.isNotEmpty() } ?: return fail(400, "no_device_id")
        var a = accounts.values.firstOrNull { it.deviceId == deviceId }
        val created = a == null
        var autoTrial: JSONObject? = null
        val blocked = created && deviceId in trialDevices
        if (a == null) {
            a = newAccount(deviceId, null)
            if (autoTrialDays > 0 && !blocked) {
                grantTrial(a, autoTrialDays)
                autoTrial = JSONObject().put("activated", true).put("days", autoTrialDays)
                    .put("expires_at", iso(a.expiresAt!!)).put("vpn_link", keyFor(a))
            }
        }
        return ok("token" to newToken(a), "account_id" to a.id, "created" to created, "user" to user(a),
            "show_referral_offer" to (a.showReferralOffer && a.referredBy == null), "auto_trial" to autoTrial,
            "trial_blocked" to blocked)
    }

    private fun verifyCode(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase()
        val expected = emailCodes[email]
        if (expected == null || expected != b.optString("code").trim()) return fail(400, "invalid_code")
        val deviceId = b.optString("device_id").takeIf { it.isNotBlank() }
        var a = accounts.values.firstOrNull { it.email == email }
        if (a != null && a.deviceId != null && deviceId != null && a.deviceId != deviceId) return fail(403, "device_mismatch")
        emailCodes.remove(email)
        val created = a == null
        if (a == null) a = newAccount(deviceId, email)
        if (a.deviceId == null) a.deviceId = deviceId
        return ok("token" to newToken(a), "account_id" to a.id, "created" to created, "user" to user(a),
            "show_referral_offer" to (a.showReferralOffer && a.referredBy == null))
    }

    private fun newAccount(deviceId: String?, email: String?): Account {
        var code: String
        do { code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") }
        while (accounts.values.any { it.referralCode == code })
        return Account((nextAccount++).toString(), deviceId, email, code).also { accounts[it.id] = it }
    }

    private fun newToken(a: Account): String = hex(24).also { tokens[it] = Token(a.id) }
    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun trialBlocked(a: Account) = a.trialUsed || (a.deviceId != null && a.deviceId in trialDevices)
    private fun grantTrial(a: Account, days: Int) {
        a.trialUsed = true; a.deviceId?.let { trialDevices.add(it) }; extend(a, days); a.tariffDays = days
    }
    private fun extend(a: Account, days: Int) {
        val now = System.currentTimeMillis()
        a.expiresAt = maxOf(now, a.expiresAt ?: now) + days * DAY_MS
    }
    private fun active(a: Account) = (a.expiresAt ?: 0) > System.currentTimeMillis()
    private fun daysLeft(a: Account): Int {
        val left = (a.expiresAt ?: 0) - System.currentTimeMillis()
        return if (left <= 0) 0 else ((left + DAY_MS - 1) / DAY_MS).toInt()
    }
    private fun subscription(a: Account) = JSONObject().put("is_active", active(a))
        .put("expires_at", a.expiresAt?.let { iso(it) } ?: JSONObject.NULL).put("days_remaining", daysLeft(a))
    private fun user(a: Account) = JSONObject().put("account_id", a.id).put("email", a.email ?: JSONObject.NULL)
        .put("has_subscription", a.expiresAt != null).put("expires_at", a.expiresAt?.let { iso(it) } ?: JSONObject.NULL)
        .put("trial_used", a.trialUsed).put("nickname", "user${a.id}")
    private fun ticketJson(t: Ticket) = JSONObject().put("id", t.id).put("account_id", t.accountId).put("category", t.category)
        .put("subject", t.subject).put("status", t.status).put("user_unread", t.userUnread)
        .put("created_at", iso(t.createdAt)).put("updated_at", iso(t.updatedAt))

    /** The account's key: a `qeli://` link whose payload is the base64url `[qeli]` profile text. */
    private fun keyFor(a: Account): String = a.vpnLink ?: run {
        val ini = "[qeli]\nserver = $keyHost\nport = $keyPort\ntransport = udp\naddress = 10.8.0.${nextAddress++}/32\ndns = 1.1.1.1\n"
        "qeli://" + Base64.getUrlEncoder().withoutPadding().encodeToString(ini.toByteArray(Charsets.UTF_8))
    }.also { a.vpnLink = it }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private fun iso(ms: Long) = Instant.ofEpochMilli(ms - ms % 1000).toString()

        /** Starts a server on 127.0.0.1 ([port] 0 picks a free one). */
        fun start(port: Int = 0): ApiServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val api = ApiServer(http)
            http.createContext("/") { api.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
            http.start()
            return api
        }

        @Volatile private var shared: ApiServer? = null

        /** One server per JVM (class loader); its URL becomes the app's API setting (qeli.api.url). */
        @JvmStatic @Synchronized fun shared(): ApiServer = shared ?: start().also {
            shared = it
            System.setProperty("qeli.api.url", it.baseUrl)
        }

        /** Runs the server alone: `ApiServer [port]` (default 8787, the app's default setting). */
        @JvmStatic fun main(args: Array<String>) {
            val api = start(args.firstOrNull()?.toIntOrNull() ?: 8787)
            println("API stand-in listening on ${api.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
