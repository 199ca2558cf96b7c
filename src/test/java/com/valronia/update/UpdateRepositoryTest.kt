package com.valronia.update

import com.valronia.stubs.ApiServer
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

    @After fun clear() { api.versionInfo = null }

    private fun serve(code: Long, rollout: Int = 100) {
        api.versionInfo = JSONObject().put("latest_versionCode", code).put("versionName", "2.0")
            .put("apk_url", "https://dl.vendor.example/app.apk").put("apk_sha256", "AB".repeat(32))
            .put("rollout_percentage", rollout)
    }

    private fun find(bucket: Int) = runBlocking {
        ctx.getSharedPreferences("update_prefs", 0).edit().putInt("rollout_bucket", bucket).commit()
        UpdateRepository.findUpdate(ctx, 100)
    }

    @Test fun newerVersionInsideRolloutIsFound() {
        serve(101, rollout = 50)
        val info = find(49)!!
        assertEquals(101L, info.versionCode)
        assertEquals("ab".repeat(32), info.apkSha256)
    }

    @Test fun sameOrOlderVersionIsNotOffered() {
        serve(100)
        assertNull(find(0))
        serve(99)
        assertNull(find(0))
    }

    @Test fun deviceOutsideRolloutGetsNothing() {
        serve(101, rollout = 50)
        assertNull(find(50))
    }
}
