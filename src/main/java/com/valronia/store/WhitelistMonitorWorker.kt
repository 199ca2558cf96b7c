package com.valronia.store

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.valronia.R
import com.valronia.VpnServiceImpl
import java.util.concurrent.TimeUnit

/**
 * Periodic background check for whitelist mode, run only while the VPN tunnel
 * is not connected.
 *
 * A new whitelist-mode detection posts a notification and arms the 15-minute
 * periodic cadence. When whitelist mode is lifted (normal or VPN/foreign
 * verdict after a whitelist-mode one) a one-time "lifted" notification is
 * posted and the periodic work is cancelled. No internet changes nothing; other verdicts are
 * only recorded.
 */
class WhitelistMonitorWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs on WorkManager's schedule. The constraint set in armFrequent means it only starts while
     * a network is connected.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // A disabled check returns success without cancelling the schedule, so later runs keep
        // exiting here.
        if (!WhitelistCheckHelper.isEnabled()) return Result.success()
        if (VpnServiceImpl.isRunning && VpnServiceImpl.liveStatus == "connected") {
            // Whitelist mode only confirms meaningfully while disconnected; don't
            // probe (and never touch the tunnel) during an active connection.
            return Result.success()
        }

        // Any exception returns retry, so WorkManager reruns with its backoff. No verdict is
        // recorded for this run.
        val result = try {
            WhitelistCheckHelper.check(ctx, force = true)
        } catch (_: Exception) {
            // Network hiccup — retry later.
            return Result.retry()
        }

        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored name that matches no Verdict entry becomes null and counts as no previous
        // verdict.
        val lastVerdict = prefs.getString(KEY_LAST_NOTIFIED_VERDICT, null)
            ?.let { v -> WhitelistCheckHelper.Verdict.entries.find { it.name == v } }
        val now = System.currentTimeMillis()
        // 0L means never notified. In that case now - 0 is always past the hour, so the first
        // routine verdict is recorded.
        val lastNotified = prefs.getLong(KEY_LAST_NOTIFIED_AT, 0L)

        when (result.verdict) {
            WhitelistCheckHelper.Verdict.WHITELIST_MODE -> {
                // Only a change into WHITELIST_MODE notifies; a NO_INTERNET in between is not
                // recorded, so it does not count as a change.
                val newDetection = (lastVerdict != WhitelistCheckHelper.Verdict.WHITELIST_MODE)
                if (newDetection) {
                    notify(
                        ctx,
                        title = ctx.getString(R.string.whitelist_notif_enabled_title),
                        body = ctx.getString(R.string.whitelist_notif_enabled_body),
                    )
                    prefs.edit()
                        .putString(KEY_LAST_NOTIFIED_VERDICT, result.verdict.name)
                        .putLong(KEY_LAST_NOTIFIED_AT, now)
                        .apply()
                    // Whitelist is up: drive the frequent (15 min) cadence.
                    armFrequent(ctx)
                } else {
                    // Refreshes the verdict but keeps the earlier timestamp, so repeats don't move
                    // the hourly window.
                    prefs.edit().putString(KEY_LAST_NOTIFIED_VERDICT, result.verdict.name).apply()
                }
            }
            WhitelistCheckHelper.Verdict.NORMAL, WhitelistCheckHelper.Verdict.VPN_OR_FOREIGN -> {
                // "Lifted" needs WHITELIST_MODE as the last recorded verdict, also across a
                // NO_INTERNET gap.
                if (lastVerdict == WhitelistCheckHelper.Verdict.WHITELIST_MODE) {
                    // Just lifted — one brief "blocking lifted" note, then stop the
                    // periodic check.
                    notify(
                        ctx,
                        title = ctx.getString(R.string.whitelist_notif_lifted_title),
                        body = ctx.getString(R.string.whitelist_notif_lifted_body),
                    )
                    prefs.edit()
                        .putString(KEY_LAST_NOTIFIED_VERDICT, result.verdict.name)
                        .putLong(KEY_LAST_NOTIFIED_AT, now)
                        .apply()
                    // Prefs are written first because cancelling this unique work also stops the
                    // run in progress.
                    stop(ctx)
                } else {
                    // Routine normal/vpn: record the verdict at most once per hour.
                    if (now - lastNotified >= NOTIFY_MIN_INTERVAL_MS) {
                        // The timestamp is not updated here, so the hour counts from the last
                        // notification.
                        prefs.edit()
                            .putString(KEY_LAST_NOTIFIED_VERDICT, result.verdict.name)
                            .apply()
                    }
                    // Runs whether or not the verdict was recorded, so any routine verdict ends
                    // the periodic check.
                    stop(ctx)
                }
            }
            // The schedule is left running. scheduleAdaptive also treats NO_INTERNET as a reason
            // to keep checking.
            WhitelistCheckHelper.Verdict.NO_INTERNET -> {
                // No connectivity is not a whitelist state change: the last notified verdict
                // stays as it is.
            }
            else -> {
                prefs.edit().putString(KEY_LAST_NOTIFIED_VERDICT, result.verdict.name).apply()
            }
        }
        return Result.success()
    }

    private fun notify(ctx: Context, title: String, body: String) {
        createNotificationChannel(ctx)
        // From API 33, POST_NOTIFICATIONS is a runtime permission. Without it, nothing is shown,
        // but the prefs are still updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_power)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // The fixed NOTIFY_ID makes the lifted note replace the enabled one.
        NotificationManagerCompat.from(ctx).notify(NOTIFY_ID, notification)
    }

    private fun createNotificationChannel(ctx: Context) {
        // Creating an existing channel again is harmless. The system keeps the channel's original
        // importance, so changing it needs a new CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.whitelist_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = ctx.getString(R.string.whitelist_channel_desc)
            enableVibration(true)
        }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    companion object {
        private const val WORK_NAME = "whitelist_monitor"
        private const val CHANNEL_ID = "whitelist_notify_v1"
        private const val NOTIFY_ID = 1005
        private const val PREFS_NAME = "whitelist_check_prefs"
        private const val KEY_LAST_NOTIFIED_VERDICT = "last_notified_verdict"
        private const val KEY_LAST_NOTIFIED_AT = "last_notified_at"
        // Minimum interval between recordings of a routine verdict.
        private const val NOTIFY_MIN_INTERVAL_MS = 60 * 60 * 1000L

        /** Arms the periodic check when the last verdict was whitelist mode or
         *  no internet; otherwise cancels any existing schedule. */
        fun scheduleAdaptive(context: Context) {
            // Null on first run, so no work is scheduled.
            val last = WhitelistCheckHelper.lastResult(context)?.verdict
            val whitelistLikely =
                last == WhitelistCheckHelper.Verdict.WHITELIST_MODE ||
                        last == WhitelistCheckHelper.Verdict.NO_INTERNET

            if (!whitelistLikely) {
                // Normal / vpn / first-run: cancel any prior schedule.
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                return
            }
            armFrequent(context)
        }

        /** Re-arm the 15-minute (WorkManager floor) periodic window. Called on a
         *  new whitelist-mode detection and from scheduleAdaptive. */
        fun armFrequent(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval. Shorter values are raised to
            // it.
            val req = PeriodicWorkRequestBuilder<WhitelistMonitorWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()

            // UPDATE changes the existing work in place. This matters because armFrequent is
            // called from inside a running worker, and replacing the work would cancel it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
        }

        /** Cancel the periodic work (whitelist lifted or routine normal verdict). */
        fun stop(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
