/*
 * Keeps the profiles and the active profile's id in one SharedPreferences file. Every read parses
 * the whole JSON array and every write serializes the whole list again. The methods that read,
 * change and save are synchronized on the object, so within the process they cannot interleave and
 * drop a change. The active id is stored apart from the list and can name a profile that is gone.
 * add and replaceAll repair it, while activeProfileConfigText treats such an id as none being
 * active.
 */
package com.valronia

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.valronia.model.VpnConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

/**
 * The saved profiles: a JSON array of {id, name, config} under `profiles_json` in the "profiles"
 * preferences, and the active profile's id under `active_id`. A profile's config is its `[qeli]` text.
 */
object ProfileStore {
    private const val KEY_PROFILES = "profiles_json"
    private const val KEY_ACTIVE = "active_id"

    /**
     * Uses the application context, so the same preferences file is reached from any activity or
     * service.
     */
    fun open(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /** The saved profiles; an unreadable store reads as empty. */
    fun load(ctx: Context): List<MainActivity.Profile> =
        runCatching { parseProfiles(open(ctx).getString(KEY_PROFILES, null) ?: "[]") }.getOrDefault(emptyList())

    fun save(ctx: Context, list: List<MainActivity.Profile>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next load already sees the new list.
        open(ctx).edit().putString(KEY_PROFILES, toJson(list)).apply()
    }

    fun activeId(ctx: Context): String? = open(ctx).getString(KEY_ACTIVE, null)

    fun setActive(ctx: Context, id: String) {
        open(ctx).edit().putString(KEY_ACTIVE, id).apply()
    }

    /** The active profile's config text, or null when no saved profile is active. */
    fun activeProfileConfigText(ctx: Context): String? {
        // The result is also null when the stored id names a profile that no longer exists.
        val id = activeId(ctx) ?: return null
        return load(ctx).firstOrNull { it.id == id }?.config
    }

    /** Appends a profile; it becomes active when no saved profile is active yet. */
    @Synchronized
    fun add(ctx: Context, name: String, config: String): MainActivity.Profile {
        val profile = MainActivity.Profile(UUID.randomUUID().toString(), name, config)
        val list = load(ctx)
        val active = activeId(ctx)
        save(ctx, list + profile)
        // Repairs the active id when it is unset or names a removed profile; an existing active
        // profile is left alone.
        if (list.none { it.id == active }) setActive(ctx, profile.id)
        return profile
    }

    /**
     * Imports `qeli://<base64url of the [qeli] text>[#name]`, `kingvpn://<same>` or raw `[qeli]` text.
     * True when the config parses and validates: a new profile is added; an exact duplicate adds
     * nothing and its existing profile becomes the active one.
     */
    @Synchronized
    fun importFromKeyUrl(ctx: Context, link: String): Boolean {
        val trimmed = link.trim()
        val scheme = listOf("qeli://", "kingvpn://").firstOrNull { trimmed.startsWith(it, ignoreCase = true) }
        val (text, fragment) = when {
            scheme != null -> {
                val payload = trimmed.substring(scheme.length)
                // The name fragment and any trailing slashes are removed before decoding.
                val encoded = payload.substringBefore('#').trim().trimEnd('/')
                val decoded = runCatching {
                    // Mapping '+' and '/' to '-' and '_' lets both standard and URL-safe base64
                    // decode. Bad base64 throws, and the import returns false.
                    String(Base64.getUrlDecoder().decode(encoded.replace('+', '-').replace('/', '_')), Charsets.UTF_8)
                }.getOrNull() ?: return false
                // The fragment is URL-decoded into a name, so "#My%20Server" becomes "My Server";
                // without a '#' the name is empty.
                decoded.trim() to (if ('#' in payload) Uri.decode(payload.substringAfter('#')).trim() else "")
            }
            trimmed.startsWith("[qeli]", ignoreCase = true) -> trimmed to ""
            else -> return false
        }
        // Any parse or validation exception rejects the import without changing the store.
        val cfg = runCatching { VpnConfig.parse(text).apply { validate() } }.getOrNull() ?: return false
        // Stored configs are trimmed before comparing, because text is already trimmed; a match
        // only switches the active profile.
        load(ctx).firstOrNull { it.config.trim() == text }?.let { setActive(ctx, it.id); return true }
        // With no name given, the profile is named after the server address and the port, joined
        // by a colon.
        add(ctx, fragment.ifEmpty { "${cfg.serverAddress}:${cfg.port}" }, text)
        return true
    }

    /** The profiles as a backup's JSON text. */
    fun exportJson(ctx: Context): String = toJson(load(ctx))

    /**
     * Replaces every profile with those of a backup's [json] (throws on malformed JSON). The active
     * profile stays if it is among them, else the first becomes active.
     */
    @Synchronized
    fun replaceAll(ctx: Context, json: String): List<MainActivity.Profile> {
        // Parsing comes before saving, so malformed JSON throws with the store unchanged.
        val list = parseProfiles(json)
        val active = activeId(ctx)
        save(ctx, list)
        if (list.none { it.id == active }) {
            // An empty backup leaves no profile to activate, so the stored active id is removed.
            list.firstOrNull()?.let { setActive(ctx, it.id) } ?: open(ctx).edit().remove(KEY_ACTIVE).apply()
        }
        return list
    }

    /** Parses a JSON array of {id, name, config}; throws on malformed input. */
    fun parseProfiles(json: String): List<MainActivity.Profile> {
        // JSONArray throws on text that is not an array, and getString throws when an entry lacks
        // id, name or config.
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MainActivity.Profile(o.getString("id"), o.getString("name"), o.getString("config"))
        }
    }

    private fun toJson(list: List<MainActivity.Profile>): String {
        val arr = JSONArray()
        for (p in list) arr.put(JSONObject().put("id", p.id).put("name", p.name).put("config", p.config))
        return arr.toString()
    }
}
