/*
 * Resolves the API base URL on every call: the system property first, then the environment
 * variable, then the default, skipping blank values.
 */
package com.valronia.store

/**
 * Where the app's API server is. The address is a setting, not a constant: system property
 * `qeli.api.url`, else environment variable QELI_API_URL, else the stand-in's default on this machine.
 * ApiClient prepends it to paths such as "/api/app/device/login", so it carries no trailing slash.
 */
object StringObfuscator {
    private const val DEFAULT_API_URL = "http://127.0.0.1:8787"

    fun getApiBaseUrl(): String {
        val configured = System.getProperty("qeli.api.url")?.takeIf { it.isNotBlank() }
            ?: System.getenv("QELI_API_URL")?.takeIf { it.isNotBlank() }
            ?: DEFAULT_API_URL
        // All trailing slashes go: a value ending in "//" loses both.
        return configured.trimEnd('/')
    }
}
