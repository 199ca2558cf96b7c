/*
 * Wraps HTTP calls to one JSON API and returns every outcome as a JSONObject rather than throwing
 * for network or HTTP failures. All paths are prefixed with the base URL from getApiBaseUrl(),
 * which also fixes the set of hostnames the pinned client accepts. The pinned client trusts only
 * the embedded certificate; systemClient uses the platform's default trust and is chosen only by
 * clientForUrl for getRaw. GET always goes through retryOnNetwork, POST does so only when asked,
 * and DELETE never does. Callers tell transport failures from server replies with isNetworkError.
 */
package com.valronia.store

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ApiClient {
    private val BASE_URL = StringObfuscator.getApiBaseUrl()
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // API host, its parent domain and the api./vpn. subdomains of that domain
    private val ALLOWED_HOSTNAMES = run {
        // URI.host returns null, without throwing, for inputs that have no authority, so host can
        // be null even when parsing succeeds. The literal is used only if the URI constructor
        // throws.
        val host: String? = try { URI(BASE_URL).host } catch (e: Exception) { "api.vendor.example" }
        // For host "api.vendor.example", substringAfter gives "vendor.example", and the set
        // becomes {api.vendor.example, vendor.example, vpn.vendor.example}: three entries, because
        // the duplicate is collapsed. If host is null, the set is built from "example-vpn.test"
        // alone, since setOfNotNull drops the null.
        val domain = host?.substringAfter(".") ?: "example-vpn.test"
        setOfNotNull(host, domain, "api.$domain", "vpn.$domain")
    }

    // Trusts only the bundled certificate
    private val trustManager = run {
        val pem = """
            -----BEGIN CERTIFICATE-----
            MIIDMzCCAhugAwIBAgIUR6djL9Nt9HtwrRrp4ZfPIysL5ygwDQYJKoZIhvcNAQEL
            BQAwKTEUMBIGA1UEAwwLa2luZzAwMS53aW4xETAPBgNVBAoMCEtJTkcgVlBOMB4X
            DTI2MDgzMDIxNTQxOFoXDTM2MDgyNzIxNTQxOFowKTEUMBIGA1UEAwwLa2luZzAw
            MS53aW4xETAPBgNVBAoMCEtJTkcgVlBOMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A
            MIIBCgKCAQEAsnmv9zPPuEcVDupXATYu0BfDY2hgmjb81ua+bx/3d7oPmIoQwC6A
            Md4HSYVQVXI33Uo6PGklE8h2fhCGQbBIqcKj4R2vDu14+fwb+KxUjnIJZdh9MDzy
            z6VZ9CTxZ/BYpiyK1owwSaD1lDeHAFeApq0ApvCo8l1Mfbr4K6OoZyPeihhLk5I7
            JfYmh7KnFZRyEH82mVjX0gxWuY50VUB5xCMr2RoKlke9NRSyvTPrOAicuYCP4wXb
            0ljggdJMx4wEt64CE7fY4EpUbuBkdHcgGXCrbqVDMtpC3MOCSR+cgyziGwLsmUog
            tzwE4DucMue65MaOPUBZf+uG2YlD0pAVpwIDAQABo1MwUTAdBgNVHQ4EFgQU4cSA
            Iki4UrZ38jobJoVwoe9KE7QwHwYDVR0jBBgwFoAU4cSAIki4UrZ38jobJoVwoe9KE
            7QwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAIEN/kT8Xf975
            sEX4RNsDpt8+BLDZDtdzb2JsNE1i7uQY8BlC5JU4iOc0UqvBtJFE/6KXnajw/6h/
            cnrn8YA5SC5gA70mQoNswOqKIq/baNcxk6QZZ4myoXOjm42Ik7mg8xzglTUNF8Nc
            BkZteaoWCshZ50kYF40zyBxcbR8MKBQ1sQgLgp7p+O3+QSA7/+fLWsUVyN7jtoDl
            viopy9lMJVscbvmckhzjgn2Rbj1JWX5njMmc2W6Io6/W1+uDReWIs++86/9TR/lS
            L7BouwvF3L5MHRKJbIpD5j6bjjQmFAJsc7/+mNAKJU/VI9tkopHd1ueeZ/C+016B
            HZxPVFWQrA==
            -----END CERTIFICATE-----
        """.trimIndent()
        // Parsing happens once, when the object is first initialised; a malformed PEM makes that
        // initialisation throw, so no member of ApiClient can be used.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem.toByteArray(Charsets.UTF_8)))
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        // A KeyStore must be loaded before entries are added; loading with null creates an empty
        // store, so the bundled certificate becomes the only trust anchor.
        ks.load(null, null)
        ks.setCertificateEntry("vendor", certificate)

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        // first throws NoSuchElementException if the factory yields no X509TrustManager. The cast
        // is needed because OkHttp's sslSocketFactory takes the trust manager as a separate typed
        // argument.
        tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    private val sslContext = SSLContext.getInstance("TLS").apply {
        // Passing null key managers means no client certificate is presented during the handshake.
        init(null, arrayOf(trustManager), SecureRandom())
    }

    /**
     * The hostname check is membership in ALLOWED_HOSTNAMES alone, so a connection to any other
     * host through this client fails, even if it presents the bundled certificate.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(sslContext.socketFactory, trustManager)
        .hostnameVerifier { hostname, _ -> hostname in ALLOWED_HOSTNAMES }
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Has the same timeouts as client but the default trust store and hostname verification, for
     * URLs outside the pinned domain.
     */
    private val systemClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Build a standard JSON error response for network/timeout failures.
     */
    private fun networkError(e: Exception): JSONObject =
        JSONObject()
            .put("success", false)
            .put("error", "network")
            .put("cause", e::class.java.simpleName ?: "IOException")

    /** Check if a response represents a network error (vs server-returned error) */
    fun isNetworkError(json: JSONObject): Boolean =
        json.optString("error") == "network"

    /**
     * Retry wrapper with exponential backoff (1s → 3s → 9s).
     * Only retries on network errors — never on server errors (4xx/5xx).
     *
     * @param block the request function to retry
     * @param maxRetries number of retry attempts
     */
    private suspend fun retryOnNetwork(
        maxRetries: Int,
        block: suspend () -> JSONObject,
    ): JSONObject {
        // With maxRetries 2, a call that keeps failing runs three times, waiting 1000 ms and then
        // 3000 ms between attempts. The next value, 9000 ms, is computed but never waited on.
        var delayMs = 1000L
        var result = block()
        repeat(maxRetries) {
            // Any result whose error field is not "network" ends the loop at once, including 401,
            // parse_error and http_<code> results.
            if (!isNetworkError(result)) return result  // success or server error → no retry
            delay(delayMs)
            delayMs *= 3
            result = block()
        }
        return result
    }

    fun clientForUrl(url: String): OkHttpClient {
        val host = try {
            // A URI with no host and a URI that fails to parse both fall back to systemClient.
            URI(url).host ?: return systemClient
        } catch (e: Exception) { return systemClient }
        // This is a suffix match, so any subdomain such as "cdn.vendor.example" gets the pinned
        // client. It then passes the hostname check only if it is in ALLOWED_HOSTNAMES; otherwise
        // getRaw ends up returning null.
        return if (host.endsWith("vendor.example")) client else systemClient
    }

    /**
     * POST JSON → JSONObject response.
     *
     * Network failures return {"error":"network","cause":"..."}.
     * Retry: pass retriable=true to auto-retry on network errors.
     */
    suspend fun post(path: String, body: JSONObject, token: String? = null, retriable: Boolean = false): JSONObject {
        val request: suspend () -> JSONObject = { postOnce(path, body, token) }
        // When retriable is false, exactly one attempt is made.
        return if (retriable) retryOnNetwork(2, request) else request()
    }

    private suspend fun postOnce(path: String, body: JSONObject, token: String? = null): JSONObject {
        return withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder()
                    .url(BASE_URL + path)
                    .post(body.toString().toRequestBody(JSON_TYPE))
                // The Authorization header is added only for a non-null token; an absent token
                // sends the request unauthenticated.
                token?.let { builder.addHeader("Authorization", "Bearer $it") }

                // use closes the response after the body has been read into memory. The three
                // branches map 401 to a fixed object that ignores the body, any other code of 400
                // or above to the parsed body plus "status" (or http_<code> if the body is not
                // JSON), and lower codes to the parsed body or parse_error.
                client.newCall(builder.build()).execute().use { resp ->
                    val respBody = resp.body?.string() ?: "{}"
                    if (resp.code == 401) { JSONObject().put("success", false).put("error", "unauthorized").put("status", 401) }
                    else if (resp.code >= 400) { try { JSONObject(respBody).put("status", resp.code) } catch (_: Exception) { JSONObject().put("success", false).put("error", "http_${resp.code}").put("status", resp.code) } }
                    else { try { JSONObject(respBody) } catch (_: Exception) { JSONObject().put("success", false).put("error", "parse_error") } }
                }
            } catch (e: IOException) {
                // Only IOException becomes a network error. An IllegalArgumentException from an
                // invalid BASE_URL + path, thrown by Request.Builder.url, propagates to the
                // caller.
                networkError(e)
            }
        }
    }

    /**
     * GET request. Network failures return {"error":"network"}.
     * Use isNetworkError() to distinguish from server errors.
     */
    suspend fun get(path: String, token: String? = null): JSONObject {
        // Unlike post, every GET is retried, so one call can take up to three requests and about
        // four seconds of backoff.
        return retryOnNetwork(2) { getOnce(path, token) }
    }

    private suspend fun getOnce(path: String, token: String? = null): JSONObject {
        return withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(BASE_URL + path).get()
                token?.let { builder.addHeader("Authorization", "Bearer $it") }

                client.newCall(builder.build()).execute().use { resp ->
                    val respBody = resp.body?.string() ?: "{}"
                    if (resp.code == 401) { JSONObject().put("success", false).put("error", "unauthorized").put("status", 401) }
                    else if (resp.code >= 400) { try { JSONObject(respBody).put("status", resp.code) } catch (_: Exception) { JSONObject().put("success", false).put("error", "http_${resp.code}").put("status", resp.code) } }
                    else { try { JSONObject(respBody) } catch (_: Exception) { JSONObject().put("success", false).put("error", "parse_error") } }
                }
            } catch (e: IOException) {
                networkError(e)
            }
        }
    }

    /** GET with raw String response. Returns null on network error. */
    suspend fun getRaw(fullUrl: String, token: String? = null): String? {
        return withContext(Dispatchers.IO) {
            try {
                // fullUrl is used as given, without BASE_URL, through the client chosen for its host.
                val builder = Request.Builder().url(fullUrl).get()
                token?.let { builder.addHeader("Authorization", "Bearer $it") }
                // The status code is not checked, so an error body is returned as text just like a
                // success body. Every exception, including an invalid URL and a hostname
                // rejection, yields null.
                clientForUrl(fullUrl).newCall(builder.build()).execute().use { resp ->
                    resp.body?.string()?.takeIf { it.isNotBlank() && it != "{}" }
                }
            } catch (_: Exception) { null }
        }
    }

    /** DELETE request. */
    suspend fun delete(path: String, token: String? = null): JSONObject {
        // Never retried, even on network errors, but its responses are mapped exactly as in
        // postOnce and getOnce.
        return withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(BASE_URL + path).delete()
                token?.let { builder.addHeader("Authorization", "Bearer $it") }

                client.newCall(builder.build()).execute().use { resp ->
                    val respBody = resp.body?.string() ?: "{}"
                    if (resp.code == 401) { JSONObject().put("success", false).put("error", "unauthorized").put("status", 401) }
                    else if (resp.code >= 400) { try { JSONObject(respBody).put("status", resp.code) } catch (_: Exception) { JSONObject().put("success", false).put("error", "http_${resp.code}").put("status", resp.code) } }
                    else { try { JSONObject(respBody) } catch (_: Exception) { JSONObject().put("success", false).put("error", "parse_error") } }
                }
            } catch (e: IOException) {
                // As in postOnce, exceptions other than IOException are not converted and reach
                // the caller.
                networkError(e)
            }
        }
    }
}
