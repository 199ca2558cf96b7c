/*
 * Keeps a signed-in session (a token, an account id and the time it was saved) plus a separate
 * account-deleted flag in an encrypted preferences file, and adds device-id and emulator checks.
 * Each call opens the preferences afresh through getPrefs and catches every failure: reads fall
 * back to null or false, while writes are logged or dropped. Only isLoggedIn enforces the token
 * age limit, and it clears the session once the limit has passed.
 */
package com.valronia.store

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object AuthManager {
    private const val PREFS_NAME = "king_auth"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_ACCOUNT_ID = "auth_account_id"
    private const val KEY_TOKEN_SAVED_AT = "token_saved_at"
    private const val KEY_ACCOUNT_DELETED = "account_deleted"
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private const val TOKEN_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000 // 30 days

    /** Returns EncryptedSharedPreferences using a Keystore-backed master key. */
    private fun getPrefs(context: Context) = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * A token saved 31 days ago exceeds the limit, so the session is removed and this returns
     * false; the next call then finds no token.
     */
    fun isLoggedIn(context: Context): Boolean {
        if (getToken(context) == null) return false
        if (isTokenExpired(context)) {
            // Clean up expired token
            clearAuth(context)
            return false
        }
        return true
    }

    private fun isTokenExpired(context: Context): Boolean {
        return try {
            val savedAt = getPrefs(context).getLong(KEY_TOKEN_SAVED_AT, 0L)
            // A missing or non-positive save time counts as not expired, so a token stored without
            // a timestamp never ages out.
            if (savedAt <= 0L) return false
            System.currentTimeMillis() - savedAt > TOKEN_MAX_AGE_MS
        } catch (_: Exception) { false }
    }

    fun getToken(context: Context): String? {
        return try {
            getPrefs(context).getString(KEY_TOKEN, null)
        } catch (_: Exception) { null }
    }

    fun getAccountId(context: Context): String? {
        return try {
            getPrefs(context).getString(KEY_ACCOUNT_ID, null)
        } catch (_: Exception) { null }
    }

    /**
     * One edit stores all three values, so the save time matches the token. apply() writes
     * asynchronously, and a failure is only logged, so the caller never learns of it.
     */
    fun saveAuth(context: Context, token: String, accountId: String) {
        try {
            getPrefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_ACCOUNT_ID, accountId)
                .putLong(KEY_TOKEN_SAVED_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.e("KingAuth", "saveAuth failed: ${e.message}")
        }
    }

    /**
     * Removes only the session keys, so the account-deleted flag survives a logout until
     * clearAccountDeleted runs.
     */
    fun clearAuth(context: Context) {
        try {
            getPrefs(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_TOKEN_SAVED_AT)
                .apply()
        } catch (e: Exception) {
            Log.e("KingAuth", "clearAuth failed: ${e.message}")
        }
    }

    fun setAccountDeleted(context: Context) {
        try { getPrefs(context).edit().putBoolean(KEY_ACCOUNT_DELETED, true).apply() } catch (_: Exception) {}
    }

    fun isAccountDeleted(context: Context): Boolean {
        return try { getPrefs(context).getBoolean(KEY_ACCOUNT_DELETED, false) } catch (_: Exception) { false }
    }

    fun clearAccountDeleted(context: Context) {
        try { getPrefs(context).edit().remove(KEY_ACCOUNT_DELETED).apply() } catch (_: Exception) {}
    }

    /**
     * Yields null when ANDROID_ID is blank or the lookup throws.
     */
    fun deviceId(context: Context): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .takeIf { !it.isNullOrBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * True as soon as any build field matches one of these patterns; the last rule needs both
     * brand and device to start with "generic".
     */
    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }
}
