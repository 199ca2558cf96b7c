/*
 * Decides whether a newer app build should be offered to this install. Version info comes from
 * three sources: the app's own API, Remote Config keys, and a JSON file whose https address is
 * itself read from Remote Config. Each source goes through UpdateInfo.fromJson and becomes null
 * when an Exception is thrown. findUpdate runs all three on the IO dispatcher, keeps only builds
 * newer than the current one, and gates them with a per-install bucket kept in shared preferences.
 * refreshFromOwnApi reads the own API again and accepts only an expected versionCode.
 */
package com.valronia.update

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.store.ApiClient
import com.valronia.update.model.UpdateInfo

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UpdateRepository {
    private const val PREFS = "update_prefs"
    private const val KEY_ROLLOUT_BUCKET = "rollout_bucket"

    /** 0..99, stable per-install. Controls rollout percentage. */
    fun rolloutBucket(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of -1 marks a missing bucket, and any stored value outside 0..99 is also
        // replaced.
        val existing = prefs.getInt(KEY_ROLLOUT_BUCKET, -1)
        if (existing in 0..99) return existing
        // The upper bound is exclusive, so the bucket lies in 0..99.
        val fresh = Random.nextInt(0, 100)
        prefs.edit().putInt(KEY_ROLLOUT_BUCKET, fresh).apply()
        return fresh
    }

    /**
     * Query all sources (own API, Firebase RC, GitHub) and return the first one,
     * in that order, that this device is eligible for (versionCode > current AND
     * rolloutBucket < rollout_percentage). Returns null if none found or
     * all found versions are older/equal or this device isn't in the rollout.
     */
    suspend fun findUpdate(context: Context, currentVersionCode: Long): UpdateInfo? =
        withContext(Dispatchers.IO) {
            // listOf evaluates the three fetches one after another, so every source is queried
            // even when the first succeeds. The list order sets which source wins.
            val candidates = listOf(
                fetchOwnApi(context),
                fetchFirebaseRc(context),
                fetchGitHub(context),
            )
            // The rollout test is strict: with bucket 42, a percentage of 50 admits the build but
            // 42 does not. A value of 100 admits every bucket, and 0 admits none.
            candidates
                .filterNotNull()
                .filter { it.versionCode > currentVersionCode }
                .filter { rolloutBucket(context) < it.rolloutPercentage }
                .firstOrNull()
        }

    /**
     * Fetch the version info from the own API again.
     * Returns it only if its versionCode equals [expectedVersionCode], otherwise null.
     */
    suspend fun refreshFromOwnApi(expectedVersionCode: Long): UpdateInfo? =
        try {
            val raw = ApiClient.get("/api/app/version")
            // A network-error marker or an "error" key yields null instead of parsing the body.
            if (ApiClient.isNetworkError(raw) || raw.has("error")) null
            else UpdateInfo.fromJson(raw, UpdateInfo.Source.OWN_API)
                ?.takeIf { it.versionCode == expectedVersionCode }
        } catch (e: Exception) { null }

    internal suspend fun fetchOwnApi(context: Context): UpdateInfo? {
        return try {
            val raw = ApiClient.get("/api/app/version")
            if (ApiClient.isNetworkError(raw) || raw.has("error")) null
            else UpdateInfo.fromJson(raw, UpdateInfo.Source.OWN_API)
        } catch (e: Exception) { null }
    }

    internal fun fetchFirebaseRc(context: Context): UpdateInfo? {
        return try {
            val rc = FirebaseRemoteConfig.getInstance()
            val url = rc.getString("update_apk_url")
            // An empty or non-https value skips this source.
            if (!url.startsWith("https://")) null
            else UpdateInfo.fromJson(JSONObject().apply {
                // Empty strings fall back to defaults before parsing: "0" for the version code and
                // size, and "100" for the rollout percentage.
                put("latest_versionCode", rc.getString("update_version_code").ifEmpty { "0" })
                put("versionName", rc.getString("update_version_name"))
                put("apk_url", url)
                put("apk_sha256", rc.getString("update_apk_sha256"))
                put("apk_size", rc.getString("update_apk_size").ifEmpty { "0" })
                put("notes", rc.getString("update_notes"))
                put("rollout_percentage", rc.getString("update_rollout_percentage").ifEmpty { "100" })
            }, UpdateInfo.Source.FIREBASE_RC)
        } catch (e: Exception) { null }
    }

    internal suspend fun fetchGitHub(context: Context): UpdateInfo? {
        return try {
            // The JSON file's location is read from Remote Config and must pass the same https
            // check.
            val jsonUrl = FirebaseRemoteConfig.getInstance().getString("update_github_json")
            if (!jsonUrl.startsWith("https://")) null
            else {
                // A null body yields null. Malformed JSON throws, and the catch turns that into
                // null.
                val raw = ApiClient.getRaw(jsonUrl)
                raw?.let { UpdateInfo.fromJson(JSONObject(it), UpdateInfo.Source.GITHUB) }
            }
        } catch (e: Exception) { null }
    }
}
