package com.valronia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Backup → restore through the activity: passphrase dialog, document picker result, confirm. */
@RunWith(RobolectricTestRunner::class)
class ProfileBackupFlowTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The picked document: a content Uri served from memory (a file Uri needs --add-opens on JDK 17).
    private val uri = Uri.parse("content://docs.test/backup")
    private var stored = ByteArray(0)
    init {
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) {
            object : ByteArrayOutputStream() { override fun close() { stored = toByteArray() } }
        }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(stored) }
    }

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(cond())
    }
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
    private var answered: Any? = null
    private fun answerDialog(pass: String?) {
        idleUntil { ShadowDialog.getLatestDialog().let { it != answered && it?.isShowing == true } }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        answered = d
        pass?.let { edit(d.window!!.decorView)!!.setText(it) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun pickFile() {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun backupThenRestore(backupPass: String, restorePass: String?) {
        activity.backupProfiles()
        answerDialog(backupPass)
        pickFile()
        idleUntil { toast() == activity.getString(R.string.backed_up) }
        ProfileStore.importFromKeyUrl(activity, "[qeli]\nserver = added.later.test\nport = 443")
        activity.restoreProfiles()
        pickFile()
        if (restorePass != null) answerDialog(restorePass)
    }

    @Test
    fun nothingToBackUp() {
        activity.backupProfiles()
        assertEquals(activity.getString(R.string.nothing_to_back_up), toast())
    }

    @Test
    fun roundTripWithAndWithoutPassphrase() {
        ProfileStore.importFromKeyUrl(activity, "[qeli]\nserver = kept.test\nport = 443")
        val saved = ProfileStore.load(activity)
        for (pass in listOf("", "s3cret")) {
            backupThenRestore(pass, pass.ifEmpty { null })
            answerDialog(null) // restore_confirm
            assertEquals(saved, ProfileStore.load(activity))
            assertEquals(activity.getString(R.string.restored, 1), toast())
        }
    }

    @Test
    fun wrongPassphraseAndBadFileReported() {
        ProfileStore.importFromKeyUrl(activity, "[qeli]\nserver = kept.test\nport = 443")
        backupThenRestore("s3cret", "guess")
        idleUntil { toast() == activity.getString(R.string.wrong_passphrase) }
        assertEquals(2, ProfileStore.load(activity).size)

        stored = "{broken".toByteArray()
        activity.restoreProfiles()
        pickFile()
        idleUntil { toast()?.startsWith(activity.getString(R.string.restore_failed, "")) == true }
        assertEquals(2, ProfileStore.load(activity).size)
    }
}
