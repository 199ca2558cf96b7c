/*
 * Feeds InstallStatusReceiver the status intents PackageInstaller sends, built by deliver from a
 * status and extra fields. Each test checks what the receiver starts and the shared
 * UpdateManager.state. Pending user action must launch the system confirmation in a new task, and
 * success sets Installed. A failed session first falls back to a view intent for the downloaded
 * APK, and reports Error only once that file is gone.
 */
package com.valronia.update

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallStatusReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // FileProvider keeps its paths in a static cache, which would still hold an earlier test's files dir.
    @Before fun freshFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun deliver(status: Int, extras: Intent.() -> Unit = {}) = InstallStatusReceiver().onReceive(ctx,
        Intent(UpdateInstaller.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))

    @Test fun userActionOpensTheSystemConfirmation() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun successIsInstalled() {
        deliver(PackageInstaller.STATUS_SUCCESS)
        assertEquals(UpdateManager.State.Installed, UpdateManager.state.value)
    }

    @Test fun failedSessionFallsBackToSystemInstallerThenError() {
        val body = byteArrayOf(1, 2, 3)
        val apk = File(UpdateDownloader.updateDir(ctx), "KING-VPN-v400.apk").apply { writeBytes(body) }
        // Starts an install of the APK written above, so UpdateManager knows which file a fallback
        // can open.
        UpdateManager.startInstall(ctx, infoFor(body, "https://dl.vendor.example/a.apk", 400), apk)
        // Drains every activity startInstall queued, so the next read sees only what the failure
        // starts.
        while (shadowOf(ctx).nextStartedActivity != null) { }
        val failure: Intent.() -> Unit = { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK") }

        deliver(PackageInstaller.STATUS_FAILURE, failure)
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // The state stays Installing while the system installer handles the fallback.
        assertTrue(UpdateManager.state.value is UpdateManager.State.Installing)

        apk.delete() // nothing left for the fallback
        deliver(PackageInstaller.STATUS_FAILURE, failure)
        // With the file deleted there is no fallback, and the failure's status message becomes the
        // error state.
        assertEquals(UpdateManager.State.Error("INSTALL_FAILED_INVALID_APK"), UpdateManager.state.value)
    }
}
