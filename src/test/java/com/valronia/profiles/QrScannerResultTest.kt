/*
 * Follows a QR scan end to end under Robolectric. MainActivity.scanQr starts QrScannerActivity for
 * a result, and the test builds that activity from the started intent and checks it asked for the
 * camera permission. The test then hands the scanner a link and passes its result back to
 * MainActivity. Finally it checks the stored active config and the profile name shown on the main
 * screen.
 */
package com.valronia

import android.os.Looper
import android.provider.Settings
import com.valronia.stubs.ApiServer
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** btnImport's QR path: MainActivity.scanQr → QrScannerActivity (camera asked for) → scanned link imported. */
@RunWith(RobolectricTestRunner::class)
class QrScannerResultTest {
    @Test
    fun scannedLinkImportedAndMadeActive() {
        val app = RuntimeEnvironment.getApplication()
        val server = ApiServer.shared()
        val autoTrial = server.autoTrialDays
        // Put back in the finally block even when an assertion fails, because the server object is
        // shared by all tests.
        server.autoTrialDays = 0
        try {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "qr-" + UUID.randomUUID())
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.scanQr()
            val started = shadowOf(main).nextStartedActivityForResult
            val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, started.intent).setup().get()
            assertEquals(listOf(android.Manifest.permission.CAMERA),
                shadowOf(scanner).lastRequestedPermission?.requestedPermissions?.toList())

            val ini = "[qeli]\nserver = qr.example.test\nport = 8443"
            // This uses padded URL-safe Base64, unlike the unpadded links in other tests, so the
            // import must accept both forms.
            scanner.onScanned("qeli://" + Base64.getUrlEncoder().encodeToString(ini.toByteArray()) + "#Scanned")
            // onScanned sets the scanner's result and finishes it. The next lines read that result
            // back.
            assertTrue(scanner.isFinishing)
            shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            // Lets MainActivity handle the result before the checks.
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(ini, ProfileStore.activeProfileConfigText(app))
            // The name comes from the link's fragment.
            assertEquals("Scanned", main.binding.tvActiveProfile.text.toString())
        } finally {
            server.autoTrialDays = autoTrial
        }
    }
}
