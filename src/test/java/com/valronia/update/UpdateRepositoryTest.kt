/*
 * Checks UpdateRepository.findUpdate against the shared local API server, with an installed
 * version of 100. serve sets the JSON returned for /api/app/version, and find writes the device's
 * rollout bucket to update_prefs before each check. The cases are a newer version inside the
 * rollout, the same or an older version, a device outside the rollout, and a JSON source at an
 * HTTPS URL taken from Remote Config.
 */
package com.valronia.update

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.R
import com.valronia.localHttpsServer
import com.valronia.stubs.ApiServer
import com.valronia.update.model.UpdateInfo
import com.valronia.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update check against the API stand-in's /api/app/version, installed version 100. */
@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val api = ApiServer.shared()

    /**
     * The server is shared across the JVM, so the version is cleared; later tests then get 404
     * from /api/app/version.
     */
    @After fun clear() { api.versionInfo = null }

    private fun serve(code: Long, rollout: Int = 100) {
        // The hash is 64 upper-case hex characters; the test below expects it back in lower case.
        api.versionInfo = JSONObject().put("latest_versionCode", code).put("versionName", "2.0")
            .put("apk_url", "https://dl.vendor.example/app.apk").put("apk_sha256", "AB".repeat(32))
            .put("rollout_percentage", rollout)
    }

    private fun find(bucket: Int) = runBlocking {
        // commit writes synchronously, so the bucket is stored before findUpdate reads it.
        ctx.getSharedPreferences("update_prefs", 0).edit().putInt("rollout_bucket", bucket).commit()
        UpdateRepository.findUpdate(ctx, 100)
    }

    @Test fun newerVersionInsideRolloutIsFound() {
        serve(101, rollout = 50)
        val info = find(49)!!
        assertEquals(101L, info.versionCode)
        // The hash is normalised to lower case.
        assertEquals("ab".repeat(32), info.apkSha256)
    }

    @Test fun sameOrOlderVersionIsNotOffered() {
        // An equal version code (100 against 100) is not newer, so null is returned.
        serve(100)
        assertNull(find(0))
        serve(99)
        assertNull(find(0))
    }

    @Test fun githubJsonOnAnHttpsServerOfThisMachineIsFound() {
        val json = JSONObject().put("latest_versionCode", 102).put("apk_url", "https://127.0.0.1/app.apk")
            .put("apk_sha256", "CD".repeat(32)).toString().toByteArray()
        // Answers every request with the JSON above, version 102.
        val server = localHttpsServer { it.sendResponseHeaders(200, json.size.toLong()); it.responseBody.use { out -> out.write(json) } }
        val rc = FirebaseRemoteConfig.getInstance()
        try {
            val url = "https://127.0.0.1:${server.address.port}/latest.json"
            rc.setDefaultsAsync(mapOf("update_github_json" to url))
            // setDefaultsAsync completes later, so the test waits until the new value can be read.
            waitUntil("the GitHub source") { rc.getString("update_github_json") == url }
            // versionInfo is null here, so the API answers 404. The update must come from the
            // GitHub source, with code 102.
            assertEquals(UpdateInfo.Source.GITHUB to 102L, find(0)!!.let { it.source to it.versionCode })
        } finally {
            server.stop(0)
            rc.setDefaultsAsync(R.xml.remote_config_defaults)
            waitUntil("the XML defaults back") { rc.getString("update_relay_ips") == "127.0.0.1" }
        }
    }

    @Test fun deviceOutsideRolloutGetsNothing() {
        serve(101, rollout = 50)
        // Bucket 50 with a rollout of 50 gets null, while bucket 49 got the update, so a bucket is
        // inside only when it is below the percentage.
        assertNull(find(50))
    }
}
