package com.valronia.store

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash and non-fatal error reporting.
 *
 * Records are appended (one JSON object per line) to a file under filesDir and sent in
 * batches to the server's /api/app/error-report, so a crash that kills the process can
 * still be delivered later. Each record holds version/device info, the exception message
 * (truncated) and the stack trace.
 */
object ErrorReporter {
    private const val FILE_NAME = "pending_error_reports.jsonl"
    private const val MAX_PENDING = 50      // cap the local queue so it can't grow unbounded
    private const val FLUSH_BATCH = 20
    private const val MAX_STACK_CHARS = 8000

    private const val TAG = "KingErrorReporter"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun record(ctx: Context, type: String, where: String, t: Throwable) {
        try {
            val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val obj = JSONObject().apply {
                put("type", type).put("context", where)
                // A null message falls back to the exception class name, and the result is capped
                // at 500 characters.
                put("message", (t.message ?: t.javaClass.name).take(500))
                put("stacktrace", Log.getStackTraceString(t).take(MAX_STACK_CHARS))
                put("app_version", pkg.versionName ?: "")
                put("version_code", pkg.longVersionCode)
                put("android_sdk", Build.VERSION.SDK_INT)
                put("device_model", Build.MODEL ?: "unknown")
                // If the device id can't be read, the report is still kept, with "unknown" in its
                // place.
                put("device_id", runCatching { AuthManager.deviceId(ctx) }.getOrDefault("unknown"))
                put("created_at", System.currentTimeMillis() / 1000L)
            }
            val file = File(ctx.filesDir, FILE_NAME)
            // The object lock is shared with flush(), so an append-and-trim never interleaves with
            // a read-and-rewrite of the same file.
            synchronized(this) {
                file.appendText(obj.toString() + "\n")
                // trim to MAX_PENDING (keep the newest)
                try {
                    val lines = file.readLines()
                    // Keeps the newest lines. With 51 lines, the oldest one is dropped and the 50
                    // newest are written back.
                    if (lines.size > MAX_PENDING) file.writeText(lines.takeLast(MAX_PENDING).joinToString("\n") + "\n")
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "record failed: ${e.message}")
        }
    }

    /** Records an uncaught crash. */
    fun recordCrash(ctx: Context, t: Throwable) = record(ctx, "crash", "uncaught", t)

    /** Records a non-fatal error that happened at [where]. */
    fun recordError(ctx: Context, where: String, t: Throwable) = record(ctx, "error", where, t)

    /** Fire-and-forget: send pending reports in the background. */
    fun flushAsync(ctx: Context) {
        // The application context is captured so the coroutine holds no Activity.
        val app = ctx.applicationContext
        // The SupervisorJob means one failed flush does not cancel the scope for later launches.
        scope.launch {
            try {
                flush(app)
            } catch (e: Exception) {
                Log.w(TAG, "flush failed: ${e.message}")
            }
        }
    }

    /** Takes up to FLUSH_BATCH pending reports out of the file and sends them. */
    private suspend fun flush(ctx: Context) {
        val file = File(ctx.filesDir, FILE_NAME)
        val batch: List<String>
        synchronized(this) {
            if (!file.exists()) return
            val lines = file.readLines().filter { it.isNotBlank() }
            if (lines.isEmpty()) return
            // Oldest records go first. With 45 non-blank lines, 20 are sent and 25 stay in the
            // file.
            batch = lines.take(FLUSH_BATCH)
            val remaining = lines.drop(FLUSH_BATCH)
            // The batch leaves the file before the network call; a failed send writes it back.
            if (remaining.isEmpty()) file.delete() else file.writeText(remaining.joinToString("\n") + "\n")
        }
        val arr = JSONArray()
        // Lines that don't parse as JSON are skipped. If none parse, nothing is posted.
        batch.forEach { line -> runCatching { arr.put(JSONObject(line)) } }
        if (arr.length() == 0) return
        val r = ApiClient.post("/api/app/error-report", JSONObject().put("reports", arr), null)
        if (!r.optBoolean("success", false)) {
            Log.w(TAG, "server rejected reports: ${r.optString("error")}")
            // Back in front of what was recorded meanwhile, trimmed like record() keeps it.
            synchronized(this) {
                val kept = batch + (if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList())
                file.writeText(kept.takeLast(MAX_PENDING).joinToString("\n") + "\n")
            }
        }
    }
}
