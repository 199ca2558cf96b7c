/*
 * Wraps the app's backend endpoints in typed suspend calls: each public method builds a JSONObject
 * body, sends it through ApiClient, usually via authedGet, authedPost or authedDelete, and maps
 * the JSON reply into a model class. Absent keys and the literal string "null" are mostly treated
 * as missing. On an "unauthorized" reply the authed helpers call recoverAuth, which tries a token
 * refresh and then a silent device login, and they retry once. Otherwise they clear the stored
 * session, while "network" errors pass through untouched. Manual and automatic device logins share
 * one process-wide timestamp in the companion object that rate-limits the automatic attempts.
 */
package com.valronia.store

import android.content.Context
import android.os.Build
import android.util.Log

import com.valronia.store.models.AuthResponse
import com.valronia.store.models.AutoTrial
import com.valronia.store.models.GenericResponse
import com.valronia.store.models.PaymentCheckResponse
import com.valronia.store.models.PaymentCreateResponse
import com.valronia.store.models.PromoResponse
import com.valronia.store.models.ReferralResponse
import com.valronia.store.models.ReferralStatus
import com.valronia.store.models.SubscriptionInfo
import com.valronia.store.models.SubscriptionStatus
import com.valronia.store.models.SupportListResponse
import com.valronia.store.models.SupportMessage
import com.valronia.store.models.SupportThreadResponse
import com.valronia.store.models.SupportTicket
import com.valronia.store.models.Tariff
import com.valronia.store.models.TariffsResponse
import com.valronia.store.models.TrialResponse
import com.valronia.store.models.UserInfo
import com.valronia.store.models.VpnKeyResponse

import org.json.JSONObject

/**
 * Keeps only the Context as instance state, which it uses for AuthManager storage and package
 * info, so separate instances share session state only through AuthManager and the companion
 * timestamp.
 */
class StoreRepository(private val context: Context) {

    /**
     * Reads storage on every call rather than caching, so a token saved by a concurrent refresh or
     * login is picked up by the next request.
     */
    private fun getToken(): String? = AuthManager.getToken(context)

    // Результат refresh отличает «сессии нет» (AuthFail) от временной сетевой ошибки
    // (NetworkFail — сессию НЕ сносим, просто не восстановились).
    private sealed class RefreshResult {
        // Carries the token that was just saved, so callers can retry with it without reading
        // storage again.
        data class Success(val token: String) : RefreshResult()
        object AuthFail : RefreshResult()
        object NetworkFail : RefreshResult()
    }

    /**
     * With no stored token it returns AuthFail without any network call; otherwise it posts an
     * empty body authenticated with the current token.
     */
    private suspend fun refreshTokenInternal(): RefreshResult {
        val current = getToken() ?: return RefreshResult.AuthFail
        val response = ApiClient.post("/api/app/auth/refresh", JSONObject(), token = current)
        // The "network" check comes first so a transient failure is never mistaken for a rejected
        // session.
        if (response.optString("error") == "network") return RefreshResult.NetworkFail
        if (response.optString("error") == "unauthorized") return RefreshResult.AuthFail
        // optString turns a JSON null into the text "null", so that text is rejected along with a
        // blank token.
        val newToken = response.optString("token").takeIf { it.isNotBlank() && it != "null" } ?: return RefreshResult.AuthFail
        val userObj = response.optJSONObject("user")
        // Prefers the account id from the reply's user object and falls back to the stored one; if
        // neither exists, nothing is saved and the result is AuthFail.
        val accountId = (userObj?.optString("account_id")?.takeIf { it.isNotBlank() })
            ?: AuthManager.getAccountId(context) ?: return RefreshResult.AuthFail
        // Saves before returning so the retry and any later getToken call see the new token.
        AuthManager.saveAuth(context, newToken, accountId)
        return RefreshResult.Success(newToken)
    }

    // Тихий вход по device_id; не чаще одной авто-попытки за cooldown.
    private suspend fun deviceLoginInternal(): RefreshResult {
        // A refusal inside the cooldown is reported as AuthFail, the same as a real rejection;
        // recoverAuth then takes a token that another request saved meanwhile, if there is one.
        if (!claimDeviceLoginAttempt()) return RefreshResult.AuthFail
        // The cooldown slot has already been claimed at this point, so a missing device id still
        // blocks further automatic attempts until the cooldown ends.
        val deviceId = AuthManager.deviceId(context) ?: return RefreshResult.AuthFail
        val body = deviceLoginBody(deviceId)
        // Unlike the refresh call, this request is sent with retriable = true and without a token.
        val response = ApiClient.post("/api/app/device/login", body, retriable = true)
        // Only "network" is told apart here; any other error, including "unauthorized", falls
        // through to the token check and ends as AuthFail.
        if (response.optString("error") == "network") return RefreshResult.NetworkFail
        val newToken = response.optString("token").takeIf { it.isNotBlank() && it != "null" } ?: return RefreshResult.AuthFail
        // The account id is required at the top level of the reply, with no fallback to the stored
        // id, unlike refreshTokenInternal.
        val accountId = response.optString("account_id").takeIf { it.isNotBlank() } ?: return RefreshResult.AuthFail
        AuthManager.saveAuth(context, newToken, accountId)
        return RefreshResult.Success(newToken)
    }

    // Восстановить auth тихо: сначала рефреш токена, затем запасной device-login.
    private suspend fun recoverAuth(): String? {
        // The token that produced the 401 is remembered so that the final check can tell it apart
        // from a token saved meanwhile. Example: failed = "A", refresh gives AuthFail and the
        // device login is refused by the cooldown; if another request stored "B" meanwhile, "B" is
        // returned, but if storage still holds "A", the result is null.
        val failed = getToken()
        val r = refreshTokenInternal()
        if (r is RefreshResult.Success) return r.token
        // При временной сетевой ошибке сессию не чистим и device-login не дёргаем.
        if (r is RefreshResult.NetworkFail) return null
        val d = deviceLoginInternal()
        if (d is RefreshResult.Success) return d.token
        // Another request may have recovered meanwhile: its token is used, not cleared.
        return getToken()?.takeIf { it != failed }
    }

    /**
     * Shared by the automatic and the manual device login. android_version becomes an empty string
     * when RELEASE is null, and app_version becomes empty when the package lookup throws or has no
     * versionName.
     */
    private fun deviceLoginBody(deviceId: String): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
        .put("android_version", Build.VERSION.RELEASE ?: "")
        .put("app_version", try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" } catch (_: Exception) { "" })
        .put("is_emulator", AuthManager.isEmulator())

    // Авторизованный GET с автовосстановлением на 401: обновляем токен/входим заново и
    // повторяем запрос один раз. Если восстановить не вышло — чистим сессию.
    // Ответы с error="network" возвращаем как есть.
    private suspend fun authedGet(path: String): JSONObject {
        // Sends the currently stored token, which may be null if there is no session.
        val response = ApiClient.get(path, getToken())
        if (response.optString("error") == "network") return response
        if (response.optString("error") != "unauthorized") return response
        // When recoverAuth yields null, stored auth is cleared and the original 401 response is
        // returned to the caller.
        val token = recoverAuth() ?: run { AuthManager.clearAuth(context); return response }
        // The request is retried exactly once with the recovered token; there is no second round
        // of recovery.
        val retry = ApiClient.get(path, token)
        // A network failure on the retry leaves the session intact.
        if (retry.optString("error") == "network") return retry
        // A second "unauthorized" clears the session, but the retry response is still returned so
        // the caller sees the error.
        if (retry.optString("error") == "unauthorized") AuthManager.clearAuth(context)
        return retry
    }

    /**
     * Follows the same recovery sequence as authedGet. The same body object is resent on the
     * retry, and the retriable flag is passed to both attempts.
     */
    private suspend fun authedPost(path: String, body: JSONObject, retriable: Boolean = false): JSONObject {
        val response = ApiClient.post(path, body, getToken(), retriable)
        if (response.optString("error") == "network") return response
        if (response.optString("error") != "unauthorized") return response
        val token = recoverAuth() ?: run { AuthManager.clearAuth(context); return response }
        val retry = ApiClient.post(path, body, token, retriable)
        if (retry.optString("error") == "network") return retry
        if (retry.optString("error") == "unauthorized") AuthManager.clearAuth(context)
        return retry
    }

    // ---- Auth (тихий, без пароля) ----
    // Ручной вход обновляет общую метку lastDeviceLoginAtMs, поэтому следующая
    // авто-попытка /device/login ждёт cooldown и после него.
    suspend fun deviceLogin(): AuthResponse {
        // The stamp is set before the device id lookup, so even an attempt that fails or has no
        // device id starts the cooldown. Example: a manual login at t=0 makes an automatic attempt
        // at t=10s be refused, while one at t=15s is allowed.
        lastDeviceLoginAtMs = System.currentTimeMillis()   // ручной вход тоже стартует cooldown
        val deviceId = AuthManager.deviceId(context)
            ?: return AuthResponse(false, null, null, null, false, false, null, "no_device_id", "Не удалось определить устройство")
        // The manual path does not check the cooldown; only claimDeviceLoginAttempt enforces it.
        val response = ApiClient.post("/api/app/device/login", deviceLoginBody(deviceId), retriable = true)
        val success = response.optBoolean("success", false)
        // optString with a null default yields null when the key is absent, so error and message
        // stay null rather than empty.
        if (!success) {
            return AuthResponse(false, null, null, null, false, false, null,
                response.optString("error", null),
                response.optString("message", null))
        }
        val token = response.optString("token")
        val accountId = response.optString("account_id")
        // Both values are required; on a bad reply nothing is saved and the error is
        // "bad_response".
        if (token.isBlank() || accountId.isBlank()) {
            return AuthResponse(false, null, null, null, false, false, null, "bad_response", null)
        }
        // Auth is saved before the user object is parsed, so the session stays stored even if the
        // user data is missing.
        AuthManager.saveAuth(context, token, accountId)
        val userObj = response.optJSONObject("user")
        // email and nickname map blank or "null" to null, while expiresAt filters only "null", so
        // an absent value stays an empty string. A user account_id missing from the object falls
        // back to the top-level one.
        val user = if (userObj != null) {
            UserInfo(
                accountId = userObj.optString("account_id", accountId),
                email = userObj.optString("email").takeIf { it.isNotBlank() && it != "null" },
                hasSubscription = userObj.optBoolean("has_subscription"),
                expiresAt = userObj.optString("expires_at").takeIf { it != "null" },
                trialUsed = userObj.optBoolean("trial_used"),
                nickname = userObj.optString("nickname").takeIf { it.isNotBlank() && it != "null" }
            )
        } else null
        // Авто-триал учитываем, только если сервер вернул activated=true.
        val autoTrialObj = response.optJSONObject("auto_trial")?.takeIf { it.optBoolean("activated") }
        // days falls back to 3 when the server omits it; activated is always true here because the
        // filter above allowed only activated objects through.
        val autoTrial = autoTrialObj?.let { at ->
            AutoTrial(
                activated = true,
                days = at.optInt("days", 3),
                expiresAt = at.optString("expires_at").takeIf { it != "null" },
                vpnLink = at.optString("vpn_link").takeIf { it.isNotBlank() && it != "null" }
            )
        }
        // Arguments are positional: after the two null error fields, trial_blocked is passed last
        // and defaults to false when absent.
        return AuthResponse(true, token, user, accountId,
            response.optBoolean("created"),
            response.optBoolean("show_referral_offer"),
            autoTrial,
            null,
            null,
            response.optBoolean("trial_blocked"))
    }

    // ---- E-mail login (AuthFragment) ----
    suspend fun sendCode(email: String): GenericResponse {
        // Sent without a token through plain ApiClient.post, so no recovery is attempted.
        val response = ApiClient.post("/api/app/auth/send-code", JSONObject().put("email", email))
        return GenericResponse(
            success = response.optBoolean("success", false),
            error = response.optString("error", null),
            message = response.optString("message", null)
        )
    }

    /**
     * device_id is added only when it is non-null, so the key is otherwise omitted from the body.
     */
    suspend fun verifyCode(email: String, code: String, deviceId: String?): AuthResponse {
        val body = JSONObject().put("email", email).put("code", code)
        if (deviceId != null) body.put("device_id", deviceId)
        val response = ApiClient.post("/api/app/auth/verify-code", body)
        // This method does not store the token or account id; it only reports them in the
        // AuthResponse.
        val token = response.optString("token").takeIf { it.isNotBlank() && it != "null" }
        val accountId = response.optString("account_id").takeIf { it.isNotBlank() && it != "null" }
        // success is true only when the server flag is true and a usable token came back; a
        // success reply without a token reports false.
        return AuthResponse(response.optBoolean("success", false) && token != null, token, null, accountId,
            response.optBoolean("created"), response.optBoolean("show_referral_offer"), null,
            response.optString("error", null), response.optString("message", null))
    }

    // Сообщает серверу, что реферальное предложение отработано.
    suspend fun markReferralOfferDone() {
        // The response is discarded, so the caller learns nothing about failures.
        authedPost("/api/app/referral/offer-done", JSONObject())
    }

    // ---- Subscription ----
    suspend fun getTariffs(): TariffsResponse? {
        val response = authedGet("/api/app/subscription/tariffs")
        // Any reply without a "tariffs" key, including error replies, yields null.
        if (!response.has("tariffs")) return null
        val tariffsArray = response.getJSONArray("tariffs")
        // Missing per-tariff fields take org.json defaults: 0 for the ints, NaN for price and an
        // empty string for text.
        val tariffs = (0 until tariffsArray.length()).map { i ->
            val t = tariffsArray.getJSONObject(i)
            Tariff(
                days = t.optInt("days"),
                price = t.optDouble("price"),
                currency = t.optString("currency"),
                label = t.optString("label"),
                savePercent = t.optInt("save_percent")
            )
        }
        // With no server values the trial defaults to 3 days and enabled.
        return TariffsResponse(
            tariffs = tariffs,
            trialDays = response.optInt("trial_days", 3),
            trialEnabled = response.optBoolean("trial_enabled", true)
        )
    }

    suspend fun getSubscriptionStatus(): SubscriptionStatus? {
        val response = authedGet("/api/app/subscription/status")
        // Ответ с detail считаем ошибкой
        if (response.has("detail")) return null
        // успешный ответ или без ошибки — пробуем распарсить
        if (response.has("error")) return null
        // success defaults to true when absent, so this rejects a reply only when success is
        // explicitly false and is_active is missing.
        if (!(response.optBoolean("success", true) || response.has("is_active"))) return null
        // At least one status key must be present. For example, {"success":true} alone gives null
        // here.
        if (!response.has("is_active") && !response.has("has_subscription")) return null
        return SubscriptionStatus(
            hasSubscription = response.optBoolean("has_subscription"),
            isActive = response.optBoolean("is_active"),
            expiresAt = response.optString("expires_at").takeIf { it != "null" },
            daysRemaining = response.optInt("days_remaining"),
            tariffDays = response.optInt("tariff_days").takeIf { it != 0 },
            trialUsed = response.optBoolean("trial_used"),
            referralCode = response.optString("referral_code", ""),
            referralCount = response.optInt("referral_count"),
            referralEarnedDays = response.optInt("referral_earned_days")
        )
    }

    suspend fun createPayment(tariffDays: Int, currency: String? = null, promoCode: String? = null, referralCode: String? = null): PaymentCreateResponse {
        // Optional fields are left out of the body when null, not sent as JSON null.
        val body = JSONObject().put("tariff_days", tariffDays)
        if (currency != null) body.put("currency", currency)
        if (promoCode != null) body.put("promo_code", promoCode)
        if (referralCode != null) body.put("referral_code", referralCode)
        val response = authedPost("/api/app/payment/create", body)
        // A missing key in the string fields below yields an empty string; only the literal "null"
        // becomes null.
        return PaymentCreateResponse(
            success = response.optBoolean("success", false),
            paymentUrl = response.optString("payment_url").takeIf { it != "null" },
            orderId = response.optString("order_id").takeIf { it != "null" },
            error = response.optString("error").takeIf { it != "null" },
            message = response.optString("message").takeIf { it != "null" }
        )
    }

    suspend fun checkPayment(orderId: String): PaymentCheckResponse {
        val body = JSONObject().put("order_id", orderId)
        val response = authedPost("/api/app/payment/check", body)
        // subscription is built only when the reply holds a "subscription" object; otherwise it is
        // null.
        val subObj = response.optJSONObject("subscription")
        val subscription = subObj?.let {
            SubscriptionInfo(
                expiresAt = it.optString("expires_at").takeIf { s -> s != "null" },
                daysRemaining = it.optInt("days_remaining")
            )
        }
        // status is "pending" when the server omits it.
        return PaymentCheckResponse(
            success = response.optBoolean("success", false),
            status = response.optString("status", "pending"),
            subscription = subscription,
            error = response.optString("error").takeIf { it != "null" },
            message = response.optString("message").takeIf { it != "null" }
        )
    }

    suspend fun activateTrial(): TrialResponse {
        val response = authedPost("/api/app/trial/activate", JSONObject())
        val subObj = response.optJSONObject("subscription")
        val subscription = subObj?.let {
            SubscriptionInfo(
                expiresAt = it.optString("expires_at").takeIf { s -> s != "null" },
                daysRemaining = it.optInt("days_remaining")
            )
        }
        // vpnLink is also nulled when it is blank, unlike message and error.
        return TrialResponse(
            success = response.optBoolean("success", false),
            message = response.optString("message").takeIf { it != "null" },
            vpnLink = response.optString("vpn_link").takeIf { it != "null" && it.isNotBlank() },
            subscription = subscription,
            error = response.optString("error").takeIf { it != "null" }
        )
    }

    suspend fun applyPromo(code: String): PromoResponse {
        val body = JSONObject().put("code", code)
        val response = authedPost("/api/app/promo/apply", body)
        return PromoResponse(
            success = response.optBoolean("success", false),
            message = response.optString("message").takeIf { it != "null" },
            bonusDays = response.optInt("bonus_days").takeIf { it != 0 },
            newExpiresAt = response.optString("new_expires_at").takeIf { it != "null" },
            error = response.optString("error").takeIf { it != "null" }
        )
    }

    suspend fun applyReferral(code: String): ReferralResponse {
        val body = JSONObject().put("code", code)
        val response = authedPost("/api/app/referral/apply", body)
        return ReferralResponse(
            success = response.optBoolean("success", false),
            message = response.optString("message").takeIf { it != "null" },
            bonusDays = response.optInt("bonus_days").takeIf { it != 0 },
            error = response.optString("error").takeIf { it != "null" }
        )
    }

    // Получить ссылку для импорта конфига текущего пользователя
    suspend fun getProfileKeyLink(): String? {
        val response = authedGet("/api/app/profile")
        // Without an explicit success = true the method returns null, whatever else the reply
        // holds.
        if (!response.optBoolean("success", false)) return null
        val config = response.optString("config")
        return if (config.isNotBlank() && config != "null") config else null
    }

    // VPN-ключ аккаунта; запрос помечен как повторяемый (retriable).
    suspend fun getOrCreateVpnKey(): VpnKeyResponse {
        // The request is flagged retriable and carries an empty body.
        val response = authedPost("/api/app/vpn-key", JSONObject(), retriable = true)
        return VpnKeyResponse(
            success = response.optBoolean("success", false),
            vpnLink = response.optString("vpn_link").takeIf { it.isNotBlank() && it != "null" },
            hasExistingKey = response.optBoolean("has_existing_key", false),
            error = response.optString("error").takeIf { it != "null" }
        )
    }

    // Если vpn_link это HTTPS URL, то скачиваем с авторизацией и возвращаем содержимое.
    suspend fun resolveVpnLink(rawLink: String): String? {
        if (rawLink.isBlank()) return null
        // These three prefixes are returned unchanged, without any network call.
        if (rawLink.startsWith("kingvpn://") || rawLink.startsWith("qeli://") || rawLink.startsWith("[qeli]"))
            return rawLink
        // Any other link that is not HTTPS yields null.
        if (!rawLink.startsWith("https://")) return null
        return try {
            // Fetched with the current stored token and no 401 recovery, unlike the authed
            // helpers.
            ApiClient.getRaw(rawLink, getToken())
        } catch (e: Exception) {
            // Any exception from the fetch is logged and turned into null.
            Log.e("StoreRepo", "resolveVpnLink fetch error: ${e.message}")
            null
        }
    }

    suspend fun updateFcmToken(token: String): Boolean {
        val body = JSONObject().put("fcm_token", token)
        val response = authedPost("/api/app/fcm-token", body)
        // Only the success flag is reported; a missing flag counts as false.
        return response.optBoolean("success", false)
    }

    // ---- Referral ----
    suspend fun getReferralStatus(): ReferralStatus? {
        val response = authedGet("/api/app/referral/status")
        if (response.has("detail")) return null
        if (response.has("error")) return null
        // Uses the same acceptance rule as getSubscriptionStatus, with referral_code standing in
        // for is_active.
        if (!(response.optBoolean("success", true) || response.has("referral_code"))) return null
        // maxReferrals defaults to 10 when the server omits it.
        return ReferralStatus(
            referralCode = response.optString("referral_code", ""),
            referralCount = response.optInt("referral_count"),
            referralEarnedDays = response.optInt("referral_earned_days"),
            maxReferrals = response.optInt("max_referrals", 10)
        )
    }

    // ---- User Profile ----
    data class FullProfile(
        val accountId: String,
        val email: String?,
        val nickname: String,
        val createdAt: String?,
        val hasSubscription: Boolean,
        val isActive: Boolean,
        val expiresAt: String?,
        val trialUsed: Boolean,
        val referralCode: String,
        val referralCount: Int,
        val referralEarnedDays: Int
    )

    // Полный профиль из /profile/full
    suspend fun getFullProfile(): FullProfile? {
        val response = authedGet("/api/app/profile/full")
        /**
         * The reply must carry an explicit success = true; otherwise the result is null.
         */
        if (!response.optBoolean("success", false)) return null
        /**
         * nickname and referralCode default to empty strings and are never null, while email may
         * be null.
         */
        return FullProfile(
            accountId = response.optString("account_id", ""),
            email = response.optString("email").takeIf { it.isNotBlank() && it != "null" },
            nickname = response.optString("nickname", ""),
            createdAt = response.optString("created_at").takeIf { it != "null" },
            hasSubscription = response.optBoolean("has_subscription"),
            isActive = response.optBoolean("is_active"),
            expiresAt = response.optString("expires_at").takeIf { it != "null" },
            trialUsed = response.optBoolean("trial_used"),
            referralCode = response.optString("referral_code", ""),
            referralCount = response.optInt("referral_count"),
            referralEarnedDays = response.optInt("referral_earned_days")
        )
    }

    // --- Support (тикеты поддержки) ---
    suspend fun sendSupportTicket(category: String, subject: String, message: String): GenericResponse {
        val body = JSONObject().put("category", category).put("subject", subject).put("message", message)
        val response = authedPost("/api/app/support", body)
        return GenericResponse(
            success = response.optBoolean("success", false),
            error = response.optString("error", null),
            message = response.optString("message", null)
        )
    }

    suspend fun getSupportTickets(): SupportListResponse {
        val response = authedGet("/api/app/support/tickets")
        // On failure the method returns an empty list with unread set to 0, and the server's error
        // is not kept.
        if (!response.optBoolean("success", false)) {
            return SupportListResponse(success = false, tickets = emptyList(), unread = 0)
        }
        // A missing tickets array is treated as empty.
        val arr = response.optJSONArray("tickets") ?: org.json.JSONArray()
        val tickets = mutableListOf<SupportTicket>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            tickets.add(
                SupportTicket(
                    id = o.optInt("id"),
                    accountId = o.optString("account_id", ""),
                    category = o.optString("category", ""),
                    subject = o.optString("subject", ""),
                    status = o.optString("status", "open"),
                    userUnread = (o.optBoolean("user_unread") || o.optInt("user_unread") == 1),
                    createdAt = o.optString("created_at", ""),
                    updatedAt = o.optString("updated_at", "")
                )
            )
        }
        // The unread count comes from the top level of the reply, not from the per-ticket flags.
        return SupportListResponse(success = true, tickets = tickets, unread = response.optInt("unread"))
    }

    suspend fun getSupportThread(ticketId: Int): SupportThreadResponse {
        val response = authedGet("/api/app/support/tickets/$ticketId")
        if (!response.optBoolean("success", false)) {
            // Unlike the ticket list, the failure result keeps the server's error.
            return SupportThreadResponse(success = false, ticket = null, messages = emptyList(), error = response.optString("error", null))
        }
        val tObj = response.optJSONObject("ticket")
        // ticket is null when the reply has no ticket object, even though success is true.
        val ticket = tObj?.let {
            SupportTicket(
                id = it.optInt("id", ticketId),
                accountId = it.optString("account_id", ""),
                category = it.optString("category", ""),
                subject = it.optString("subject", ""),
                status = it.optString("status", "open"),
                userUnread = (it.optBoolean("user_unread") || it.optInt("user_unread") == 1),
                createdAt = it.optString("created_at", ""),
                updatedAt = it.optString("updated_at", "")
            )
        }
        val arr = response.optJSONArray("messages") ?: org.json.JSONArray()
        val messages = mutableListOf<SupportMessage>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            messages.add(
                SupportMessage(
                    id = o.optInt("id"),
                    sender = o.optString("sender", "user"),
                    body = o.optString("body", ""),
                    createdAt = o.optString("created_at", "")
                )
            )
        }
        return SupportThreadResponse(success = true, ticket = ticket, messages = messages, error = null)
    }

    suspend fun replySupportTicket(ticketId: Int, body: String): GenericResponse {
        val req = JSONObject().put("body", body)
        // The ticket id is placed directly into the request path.
        val response = authedPost("/api/app/support/tickets/$ticketId/reply", req)
        return GenericResponse(
            success = response.optBoolean("success", false),
            error = response.optString("error", null),
            message = response.optString("message", null)
        )
    }

    suspend fun deleteAccount(): Boolean {
        // Reports only the success flag; stored auth is not cleared by this method.
        val response = authedDelete("/api/app/account")
        return response.optBoolean("success", false)
    }

    /**
     * Mirrors authedGet for DELETE requests: one recovery attempt on 401, and the session is
     * cleared if recovery or the retry fails.
     */
    private suspend fun authedDelete(path: String): JSONObject {
        val response = ApiClient.delete(path, getToken())
        if (response.optString("error") == "network") return response
        if (response.optString("error") != "unauthorized") return response
        val token = recoverAuth() ?: run { AuthManager.clearAuth(context); return response }
        val retry = ApiClient.delete(path, token)
        if (retry.optString("error") == "network") return retry
        if (retry.optString("error") == "unauthorized") AuthManager.clearAuth(context)
        return retry
    }

    /**
     * Companion members are static, so the cooldown holds across all repository instances in the
     * process.
     */
    companion object {
        // Общая на процесс метка последнего вызова deviceLogin (автоматического или ручного),
        // не зависит от экземпляра репозитория.
        @Volatile private var lastDeviceLoginAtMs = 0L
        /**
         * The minimum gap, in milliseconds, between automatic device logins, measured from the
         * last manual or automatic attempt.
         */
        private const val DEVICE_LOGIN_COOLDOWN_MS = 15_000L

        // Разрешает авто-попытку /device/login не чаще раза в DEVICE_LOGIN_COOLDOWN_MS,
        // считая и ручной вход; при разрешении обновляет метку и возвращает true.
        private fun claimDeviceLoginAttempt(): Boolean {
            val now = System.currentTimeMillis()
            // Example: with the stamp at 100000, a call at 110000 gives a gap of 10000, below
            // 15000, so it is refused; a call at 115000 is allowed and moves the stamp to 115000.
            // Because the initial stamp is 0, the first call is always allowed.
            if (now - lastDeviceLoginAtMs < DEVICE_LOGIN_COOLDOWN_MS) return false
            lastDeviceLoginAtMs = now
            return true
        }
    }
}
