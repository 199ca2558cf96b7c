/*
 * Installs a downloaded APK, first through a PackageInstaller session whose result is broadcast to
 * InstallStatusReceiver, and otherwise through an ACTION_VIEW intent whose content URI comes from
 * FileProvider. install records the file in lastApkFile, so fallbackInstall can later retry that
 * same file through ACTION_VIEW without the caller passing it again. canInstallPackages and
 * installPermissionIntent let callers check for, and ask for, the per-app permission to install
 * packages. A true return only means the request was handed to the system, not that the install
 * finished.
 */
package com.valronia.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

object UpdateInstaller {

    const val TAG = "KingUpdate"
    const val ACTION_INSTALL_STATUS = "com.valronia.update.INSTALL_STATUS"

    /**
     * Written by install only after the existence check and read by fallbackInstall; it is
     * volatile so a value set on one thread is seen on another.
     */
    @Volatile private var lastApkFile: File? = null

    fun canInstallPackages(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun installPermissionIntent(context: Context): Intent {
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    }

    /**
     * Returns false when the file is missing or both paths throw; any exception from the session
     * path, such as an I/O error while copying, falls through to the ACTION_VIEW path.
     */
    fun install(context: Context, apkFile: File): Boolean {
        if (!apkFile.exists()) return false
        lastApkFile = apkFile

        try {
            return installViaSession(context, apkFile)
        } catch (e: Exception) {
            Log.w(TAG, "PackageInstaller session failed (${e.message}); falling back to ACTION_VIEW")
        }

        return try {
            installViaActionView(context, apkFile)
        } catch (e: Exception) {
            Log.e(TAG, "ACTION_VIEW install failed: ${e.message}")
            false
        }
    }

    /**
     * Returns false if install never recorded a file or that file has since been deleted.
     */
    fun fallbackInstall(context: Context): Boolean {
        val apk = lastApkFile ?: return false
        if (!apk.exists()) return false
        return try {
            installViaActionView(context, apk)
        } catch (e: Exception) {
            Log.e(TAG, "ACTION_VIEW fallback failed: ${e.message}")
            false
        }
    }

    private fun installViaSession(context: Context, apkFile: File): Boolean {
        val pi = context.packageManager.packageInstaller
        // setAppPackageName ties the session to this app's own package name.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = pi.createSession(params)
        val session = pi.openSession(sessionId)

        // The file length is passed as the expected size, and fsync runs before the stream closes,
        // so the bytes are persisted before commit.
        session.openWrite("base.apk", 0, apkFile.length()).use { out ->
            FileInputStream(apkFile).use { it.copyTo(out) }
            session.fsync(out)
        }

        val intent = Intent(context, InstallStatusReceiver::class.java).apply {
            action = ACTION_INSTALL_STATUS
        }
        // The installer adds status extras to this intent, so it has to stay mutable on API 31+
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // Using sessionId as the request code keeps each session's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite the intent of another session.
        val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags)
        // commit returns at once and the outcome arrives later by broadcast; close only releases
        // this handle.
        session.commit(pendingIntent.intentSender)
        session.close()
        return true
    }

    private fun installViaActionView(context: Context, apkFile: File): Boolean {
        // getUriForFile throws if no FileProvider with this authority covers the file's path, and
        // install then returns false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because the context may not be an Activity; the read grant lets
            // the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        return true
    }
}
