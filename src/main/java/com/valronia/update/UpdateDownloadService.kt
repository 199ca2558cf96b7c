/*
 * Runs one update download at a time in a main-thread coroutine scope owned by the service.
 * onStartCommand goes foreground first, reads UpdateManager.pendingInfo and launches run unless a
 * job is still active. run publishes Downloading, Verifying, ReadyToInstall or Error, and on
 * success calls startInstall. The service stops itself once run returns. onDestroy cancels the
 * scope, which ends any download still running.
 */
package com.valronia.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.valronia.R
import com.valronia.store.SecurityHelper
import com.valronia.update.model.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that UpdateManager.installOrDownload starts: downloads the update that
 * UpdateManager.pendingInfo names, checks that the APK is signed like this installation, then hands
 * it to UpdateManager.startInstall. Every step is published as an UpdateManager state.
 * UpdateManager.cancel stops the service, which cancels the download (the .part stays for resuming
 * unless cancel deletes it).
 */
class UpdateDownloadService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; Main lets run set
     * state and post notifications directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    /**
     * The last percent posted; -1 makes sure the first progress report is shown.
     */
    private var shownPercent = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before anything else, so the service becomes foreground even when it stops at
        // once for lack of a pending update.
        startForeground(NOTIFICATION_ID, notification(0, 0))
        val info = UpdateManager.pendingInfo
        if (info == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while a download runs (the user tapped Install again) joins the running one.
        if (job?.isActive != true) {
            job = scope.launch {
                run(info)
                stopSelf()
            }
        }
        // With START_NOT_STICKY the system does not restart the download after the process dies.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun run(info: UpdateInfo) {
        // Set once a source delivered the whole file: a null result after that means the file
        // failed its SHA-256 check rather than the network failing.
        var complete = false
        // Starts at 0 of the advertised size until the downloader reports its own total.
        UpdateManager.setState(UpdateManager.State.Downloading(info, 0L, info.apkSize))
        val apk = UpdateDownloader.download(this, info) { bytes, total ->
            if (total in 1..bytes) complete = true
            UpdateManager.setState(UpdateManager.State.Downloading(info, bytes, total))
            showProgress(bytes, total)
        }
        if (apk == null) {
            val reason = if (complete) R.string.update_error_checksum else R.string.update_error_network
            UpdateManager.setState(UpdateManager.State.Error(getString(reason)))
            return
        }

        UpdateManager.setState(UpdateManager.State.Verifying(info))
        // The signature check reads the file on the IO dispatcher, off the main thread.
        val signedByUs = withContext(Dispatchers.IO) {
            SecurityHelper.verifyApkFileSignature(this@UpdateDownloadService, apk)
        }
        if (!signedByUs) {
            // An APK from another signer is never installed nor kept.
            UpdateDownloader.deletePartial(this, info)
            UpdateManager.setState(UpdateManager.State.Error(getString(R.string.update_error_checksum)))
            return
        }
        UpdateManager.setState(UpdateManager.State.ReadyToInstall(info, apk))
        UpdateManager.startInstall(this, info, apk)
    }

    private fun showProgress(bytes: Long, total: Long) {
        // An unknown total (0) shows 0%; 524,288 of 2,097,152 bytes gives 25.
        val percent = if (total > 0) (bytes * 100 / total).toInt() else 0
        // One notification update per percent, not per 64 KiB chunk.
        if (percent == shownPercent) return
        shownPercent = percent
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(percent, 100))
    }

    private fun notification(progress: Int, max: Int): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Runs for every notification; registering a channel with an existing id does not add a
        // second one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // max 0 makes the bar indeterminate, as in the first notification from onStartCommand.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.update_downloading_title))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(max, progress, max == 0)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "updates"
        private const val NOTIFICATION_ID = 7301
    }
}
