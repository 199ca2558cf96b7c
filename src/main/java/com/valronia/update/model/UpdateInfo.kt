package com.valronia.update.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth для проверки обновлений.
 *
 * Парсится из JSON. Все три транспорта
 * (server-API endpoint, Firebase Remote Config, GitHub Releases) мапят
 * свой формат в этот единый класс.
 *
 * INVARIANTS:
 *  - apkUrl всегда https:// — нет downgrade на HTTP
 *  - apkSha256 64 hex chars и в нижнем регистре после нормализации
 *  - зеркала тоже только https://
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val apkSize: Long,
    val notes: String = "",
    val minSupportedVersionCode: Long = 0L,
    val rolloutPercentage: Int = 100,
    val mirrors: List<String> = emptyList(),
    /** Откуда получен. */
    val source: Source,
) {
    enum class Source { OWN_API, FIREBASE_RC, GITHUB }

    /** Все URL-кандидаты в порядке попытки скачивания. Главный + зеркала. */
    val allUrls: List<String>
        get() = listOf(apkUrl) + mirrors

    companion object {
        private val SHA256_RE = Regex("^[0-9a-fA-F]{64}$")

        /**
         * Парсит JSON в UpdateInfo. Возвращает null если это не валидный
         * update-ответ (например сервис вернул пустой объект или non-200
         * с JSON-ошибкой). Нет versionCode > 0, https-ссылки на APK или
         * валидного SHA-256 → null.
         * Никогда не throws.
         */
        fun fromJson(json: JSONObject, source: Source): UpdateInfo? {
            // A missing or unparsable value falls back to 0, which the check below rejects.
            val versionCode = json.optLong("latest_versionCode", 0L)
            val apkUrl = json.optString("apk_url", "")
            val sha256 = json.optString("apk_sha256", "")
            if (versionCode <= 0L) return null
            if (!apkUrl.startsWith("https://")) return null
            if (!SHA256_RE.matches(sha256)) return null

            // A missing or non-array mirrors field counts as no mirrors.
            val mirrorsArr = json.optJSONArray("mirrors") ?: JSONArray()
            val mirrors = (0 until mirrorsArr.length()).map { mirrorsArr.optString(it) }
                .filter { it.startsWith("https://") }  // не доверяем http-зеркалам

            // The hash is lowercased here, so the stored value is always lowercase whatever case
            // the JSON used. rollout_percentage is clamped: 150 becomes 100 and -5 becomes 0.
            return UpdateInfo(
                versionCode = versionCode,
                versionName = json.optString("versionName", ""),
                apkUrl = apkUrl,
                apkSha256 = sha256.lowercase(),
                apkSize = json.optLong("apk_size", 0L),
                notes = json.optString("notes", ""),
                minSupportedVersionCode = json.optLong("min_supported_versionCode", 0L),
                rolloutPercentage = json.optInt("rollout_percentage", 100).coerceIn(0, 100),
                mirrors = mirrors,
                source = source,
            )
        }
    }
}
