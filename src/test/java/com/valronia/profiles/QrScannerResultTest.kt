package com.valronia

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerResultTest {
    @Test
    fun scannedTextReturnedAndCameraAskedFor() {
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        assertEquals(arrayOf(android.Manifest.permission.CAMERA).toList(),
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        activity.onScanned("qeli://abc#x")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("qeli://abc#x", shadowOf(activity).resultIntent.getStringExtra(QrScannerActivity.EXTRA_TEXT))
        assertTrue(activity.isFinishing)
    }
}
