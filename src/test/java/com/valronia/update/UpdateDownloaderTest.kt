/*
 * Tests UpdateDownloader.download against ApkServer, a local HTTP server that the service test
 * also uses. The sha256 and infoFor helpers build a matching UpdateInfo for a served body. The
 * cases are: a first response cut short, which must be resumed with a Range request; a hash
 * mismatch, which must leave nothing in the update directory; and a host name reached through a
 * relay address taken from Remote Config.
 */
package com.valronia.update

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import com.valronia.update.model.UpdateInfo
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/** A file server on 127.0.0.1 for the download tests: honours Range and can cut its first answer short. */
internal class ApkServer(private val body: ByteArray, @Volatile var cutFirstAt: Int = -1) {
    /**
     * Each request's Range header in arrival order, null when absent. The list is synchronized
     * because handler threads add to it while the test reads it.
     */
    val ranges: MutableList<String?> = java.util.Collections.synchronizedList(mutableListOf())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // Reads only the start offset: "bytes=100000-" gives 100000 and no header gives 0.
            // Anything after the dash is ignored.
            val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            // For a 300 000-byte body resumed at 100000, this is "bytes 100000-299999/300000" with
            // status 206.
            if (from > 0) ex.responseHeaders.set("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            // Always announces the full remainder as the length, even when the write below is cut
            // short, so the client sees the stream end early.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // The cut applies to one response only and is then reset to -1. end is an absolute
            // offset, so a cut at 100000 from offset 0 writes 100000 bytes.
            val end = if (cutFirstAt > 0) cutFirstAt.also { cutFirstAt = -1 } else body.size
            // I/O errors from a client that hangs up are ignored, so the handler does not throw.
            try { ex.responseBody.write(body, from, end - from); ex.close() } catch (_: IOException) { }
        }
        start()
    }
    /**
     * host only changes the name in the URL; the port stays this server's.
     */
    fun url(host: String = "127.0.0.1") = "http://$host:${http.address.port}/app.apk"
    fun stop() = http.stop(0)
}

/**
 * Lowercase hex, two digits per byte, 64 characters in all.
 */
internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * Size and hash default to those of body; pass sha to make the check fail.
 */
internal fun infoFor(body: ByteArray, url: String, code: Long, sha: String = sha256(body)) = UpdateInfo(
    versionCode = code, versionName = "2.0", apkUrl = url, apkSha256 = sha, apkSize = body.size.toLong(),
    source = UpdateInfo.Source.OWN_API,
)

@RunWith(RobolectricTestRunner::class)
class UpdateDownloaderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val body = Random(1).nextBytes(300_000)
    private val server = ApkServer(body)

    @Before fun room() = ShadowStatFs.registerStats(ctx.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
    @After fun stop() = server.stop()

    @Test fun interruptedDownloadResumesWithRange() {
        // The first response stops after 100 000 of the 300 000 bytes.
        server.cutFirstAt = 100_000
        val info = infoFor(body, server.url(), 201)
        // The first call returns null because the file is incomplete; the bytes already received
        // are kept for the next call.
        assertNull(runBlocking { UpdateDownloader.download(ctx, info) })
        var first = -1L
        // Records n only from the first progress callback of the resumed download.
        val apk = runBlocking { UpdateDownloader.download(ctx, info) { n, _ -> if (first < 0) first = n } }
        assertArrayEquals(body, apk!!.readBytes())
        // Exactly two requests: the first without Range, the second resuming at byte 100000.
        assertEquals(listOf(null, "bytes=100000-"), server.ranges.toList())
        // progress goes on from the bytes already in the .part file
        assertTrue(first in 100_001L..100_000L + 64 * 1024)
    }

    @Test fun sha256MismatchIsRejectedAndNotKept() {
        val info = infoFor(body, server.url(), 202, sha = sha256(body + 1))
        assertNull(runBlocking { UpdateDownloader.download(ctx, info) })
        // After a mismatch the update directory holds nothing: neither the finished file nor a
        // partial one.
        assertEquals(emptyList<String>(), UpdateDownloader.updateDir(ctx).list()!!.toList())
    }

    @Test fun relayMirrorIsFetchedFromTheRemoteConfigRelayAddress() {
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("update_relay_ips" to "127.0.0.1"))
        // The defaults task completes through the main looper, so the looper is idled until it is
        // done.
        while (!task.isComplete) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        val info = infoFor(body, server.url("dl.relay-mirror.example"), 203)
        assertArrayEquals(body, runBlocking { UpdateDownloader.download(ctx, info) }!!.readBytes())
    }
}
