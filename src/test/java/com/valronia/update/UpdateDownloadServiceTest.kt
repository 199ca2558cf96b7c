/*
 * Drives the update flow end to end under Robolectric. A local ApkServer serves random bytes, and
 * UpdateManager.installOrDownload queues the download service. The test starts that service by
 * hand from the queued intent, then pumps the main looper until the service stops itself. Each run
 * records the UpdateManager.State kinds it passed through, with repeats collapsed. The runs cover
 * a matching signer, another signer, a wrong SHA-256 and an unreachable server.
 */
package com.valronia.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.valronia.R
import com.valronia.update.model.UpdateInfo
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/** installOrDownload → the service: download, signature check, install or Error. */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloadServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Seeded Random, so the body is the same bytes on every run.
     */
    private val body = Random(7).nextBytes(200_000)
    private val server = ApkServer(body)
    /**
     * Version 300, with the body's own size and SHA-256, so the default info passes the checksum
     * step.
     */
    private val info = infoFor(body, server.url(), 300)
    /**
     * The path the downloader is expected to write for version 300; the tests check whether it
     * exists afterwards.
     */
    private val apk = File(UpdateDownloader.updateDir(ctx), "KING-VPN-v300.apk")

    @Before fun setUp() {
        // Registers free space for the files directory, so storage queries made while downloading
        // see room.
        ShadowStatFs.registerStats(ctx.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        // Gives the installed app a known signing certificate; a downloaded APK is compared
        // against it during Verifying.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo = signedBy("0a0b")
        // UpdateManager is a singleton, so a state left by an earlier test would otherwise be the
        // first one collected.
        UpdateManager.setState(UpdateManager.State.Idle)
    }
    @After fun stop() = server.stop()

    /**
     * A SigningInfo holding exactly one Signature built from the given hex string.
     */
    private fun signedBy(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /** Runs the service the way UpdateManager starts it; returns the kinds of state it went through. */
    private fun runService(apkSigner: String, info: UpdateInfo = this.info): List<String?> {
        // What the package manager reports when the downloaded archive at the apk path is parsed:
        // this app's package name, signed by apkSigner.
        shadowOf(ctx.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = ctx.packageName; signingInfo = signedBy(apkSigner) })
        val seen = java.util.Collections.synchronizedList(mutableListOf<UpdateManager.State>())
        // Unconfined runs the collector at once on this thread, so the current Idle is recorded
        // before installOrDownload changes the state.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { UpdateManager.state.collect { seen += it } }
        UpdateManager.installOrDownload(ctx, info)
        // Under Robolectric the start request is only queued; the test takes the intent and
        // creates and starts the service itself.
        val intent = shadowOf(ctx).nextStartedService
        val service = Robolectric.buildService(UpdateDownloadService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Upper bound of 20 s. Each round runs whatever the service posted to the main looper,
        // then sleeps 5 ms.
        val deadline = System.currentTimeMillis() + 20_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); Thread.sleep(5)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        watch.cancel()
        // Maps each state to its class name and drops consecutive repeats. For example, Idle,
        // Downloading, Downloading, Verifying becomes Idle, Downloading, Verifying, so many
        // progress updates count as one step.
        return seen.map { it::class.simpleName }.fold(listOf()) { l, s -> if (l.lastOrNull() == s) l else l + s }
    }

    @Test fun apkSignedLikeThisAppIsInstalled() {
        // (what follows Installing is the session's own status broadcast, InstallStatusReceiver's part)
        val kinds = runService("0a0b").take(5)
        // take(5) cuts the list right after Installing.
        assertEquals(listOf("Idle", "Downloading", "Verifying", "ReadyToInstall", "Installing"), kinds)
        assertTrue(apk.exists())
    }

    @Test fun apkFromAnotherSignerIsAnErrorAndDeleted() {
        // The signer differs from the installed app's, so the download passes and the flow fails
        // during Verifying.
        val kinds = runService("0c0d")
        assertEquals(listOf("Idle", "Downloading", "Verifying", "Error"), kinds)
        // A signer mismatch is reported with the same message as a checksum failure.
        assertEquals(ctx.getString(R.string.update_error_checksum), (UpdateManager.state.value as UpdateManager.State.Error).message)
        assertFalse(apk.exists())
    }

    @Test fun sha256MismatchIsAChecksumError() {
        // The hash of the body plus one extra byte does not match the served bytes, so the error
        // comes straight after Downloading, with no Verifying step.
        assertEquals(listOf("Idle", "Downloading", "Error"), runService("0a0b", infoFor(body, server.url(), 300, sha256(body + 1))))
        assertEquals(ctx.getString(R.string.update_error_checksum), (UpdateManager.state.value as UpdateManager.State.Error).message)
    }

    @Test fun failedDownloadIsANetworkError() {
        // With the server stopped the connection fails, which must give the network message, not
        // the checksum one.
        server.stop()
        assertEquals(listOf("Idle", "Downloading", "Error"), runService("0a0b"))
        assertEquals(ctx.getString(R.string.update_error_network), (UpdateManager.state.value as UpdateManager.State.Error).message)
    }
}
