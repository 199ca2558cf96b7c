package com.valronia.update

import android.content.Context
import android.os.StatFs
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valronia.store.ApiClient
import com.valronia.update.model.UpdateInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Скачивает APK обновления с возобновлением. Перебирает все зеркала; если ни одно
 * не сработало — пробует через РЕЛЕЙ. Полученный файл проверяется по SHA-256.
 *
 * Сверка SHA-256 скачанного файла с ожидаемым — целостность от CDN-кэша и
 * промежуточных узлов. Несовпадение — файл удаляется, обновление не ставится.
 */
object UpdateDownloader {

    private val DEFAULT_RELAY_IPS = listOf("203.0.113.10")
    private const val CONNECT_TIMEOUT_RETRY = 0

    fun updateDir(context: Context) = File(context.filesDir, "updates").also { it.mkdirs() }

    /** Скачать APK обновления. Пробует все задеплоенные зеркала; [onProgress] → (байты, всего). */
    suspend fun download(
        context: Context,
        info: UpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File? = withContext(Dispatchers.IO) {
        // One fixed name per version, so a .part left by one mirror is resumed from the next.
        val target = File(updateDir(context), "KING-VPN-v${info.versionCode}.apk")

        // 1) Пробуем все задеплоенные зеркала.
        var result = tryAllSources(context, info, target, onProgress)

        // 2) Если ни одно не прошло — запрашиваем свежие данные о версии из собственного API
        //    и пробуем ещё раз.
        if (result == null) {
            val fresh = UpdateRepository.refreshFromOwnApi(info.versionCode)
            if (fresh != null) result = tryAllSources(context, fresh, target, onProgress)
        }

        // Only the finished file is removed. An incomplete .part stays for resuming.
        if (result == null) target.delete()
        result
    }

    /** Перебор: все зеркала, затем через РЕЛЕЙ; каждый скачанный файл сверяется по SHA-256. */
    private suspend fun tryAllSources(
        context: Context,
        info: UpdateInfo,
        target: File,
        onProgress: (Long, Long) -> Unit,
    ): File? {
        // Прямое скачивание с любого зеркала.
        for (url in info.allUrls) {
            val f = try {
                downloadOne(context, url, info, target, onProgress)
            } catch (_: Exception) {
                null
            } ?: continue
            try {
                if (verifySha256(f, info.apkSha256)) return f
                // The rejected file was the renamed .part, so the next source starts from zero.
                f.delete()
            } catch (_: Exception) {
            }
        }
        // Для релея берём первое зеркало на домене релея.
        // Запрос идёт на IP релея (подмена DNS на уровне OkHttp), имя хоста в URL сохраняется.
        val relayHost = info.allUrls
            .firstOrNull { urlHost(it)?.endsWith("relay-mirror.example") == true }
            ?: return null
        for (ip in relayIps()) {
            val f = try {
                downloadOne(context, relayHost, info, target, onProgress, client = relayClient(ip))
            } catch (_: Exception) {
                null
            } ?: continue
            try {
                if (verifySha256(f, info.apkSha256)) return f
                f.delete()
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun urlHost(url: String): String? = try {
        URI(url).host
    } catch (_: Exception) {
        null
    }

    private fun relayIps(): List<String> = try {
        // Entries not shaped as four dotted numbers are dropped. An empty result or a config error
        // falls back to the defaults.
        FirebaseRemoteConfig.getInstance().getString("update_relay_ips")
            .split(',').map { it.trim() }.filter { Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(it) }
            .ifEmpty { DEFAULT_RELAY_IPS }
    } catch (_: Exception) {
        DEFAULT_RELAY_IPS
    }

    private fun relayClient(ip: String): OkHttpClient = ApiClient.client.newBuilder()
        .dns(object : Dns {
            // The hostname is ignored, so every host goes to the relay IP. The URL host still
            // serves as the Host header and for the TLS certificate check. With no address the
            // call fails and the next IP is tried.
            override fun lookup(hostname: String): List<InetAddress> =
                try {
                    listOf(InetAddress.getByName(ip))
                } catch (_: Exception) {
                    emptyList()
                }
        })
        .build()

    private fun partFile(target: File) = File(target.parentFile, target.name + ".part")

    private suspend fun downloadOne(
        context: Context,
        url: String,
        info: UpdateInfo,
        target: File,
        onProgress: (Long, Long) -> Unit,
        client: OkHttpClient = ApiClient.clientForUrl(url),
    ): File? {
        val part = partFile(target)
        var existing = if (part.exists()) part.length() else 0L

        // Проверка свободного места.
        if (info.apkSize > 0) {
            val free = StatFs(context.filesDir.absolutePath).availableBytes
            // Enough room is needed for the bytes still missing plus 5 MiB headroom. With a 40 MiB
            // APK and 10 MiB already in .part, at least 35 MiB must be free.
            if (free < (info.apkSize - existing) + 5 * 1024 * 1024) return null // нет места
        }

        val req = Request.Builder().url(url).apply {
            if (existing > 0) addHeader("Range", "bytes=$existing-")
        }.build()

        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 206) return null
            // 206 → сервер поддерживает Range, дописываем; иначе 200 → начинаем с нуля.
            val append = resp.code == 206 && existing > 0
            if (!append) {
                existing = 0
                part.delete()
            }
            val body = resp.body ?: return null
            // The declared APK size wins. Otherwise Content-Length covers only the remaining
            // range, so existing bytes are added: 10 MiB on disk plus a 30 MiB body gives 40 MiB.
            // The value is -1 when unknown.
            val total = if (info.apkSize > 0) info.apkSize
                        else if (body.contentLength() > 0) body.contentLength() + existing else -1L

            FileOutputStream(part, append).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = existing
                    while (true) {
                        // Cancellation stops between 64 KiB chunks and leaves .part in place for a
                        // later resume.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, total)
                    }
                }
                out.flush()
            }

            // With an unknown total, any end of stream counts as complete, and the SHA-256 check
            // decides afterwards.
            if (total > 0 && part.length() < total) {
                // Неполная закачка — оставляем .part для возобновления.
                return null
            }
            part.renameTo(target)
            target
        }
    }

    /** Сверить SHA-256 файла с ожидаемым. Без плана (пустой хеш) — считаем невалидным. */
    private fun verifySha256(file: File, expected: String): Boolean {
        // Without an expected hash no download is ever accepted.
        if (expected.isBlank()) return false
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (true) {
                n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // The hash is lowercase hex and compared ignoring case.
        val actual = md.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expected, ignoreCase = true)
    }

    /** Удалить частичную и скачанную закачку. */
    fun deletePartial(context: Context, info: UpdateInfo) {
        val target = File(updateDir(context), "KING-VPN-v${info.versionCode}.apk")
        partFile(target).delete()
        target.delete()
    }
}
