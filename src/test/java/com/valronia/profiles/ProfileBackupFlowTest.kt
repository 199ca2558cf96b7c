/*
 * Drives MainActivity's profile backup and restore through its UI under Robolectric. The test
 * calls backupProfiles and restoreProfiles, answers each step's dialog by finding the showing
 * AlertDialog whose text matches the expected string, and answers the document picker with one
 * fixed content Uri. That Uri's streams are shadowed so a write lands in `stored` when the stream
 * closes and every read replays `stored`, so the restore reads exactly what the backup wrote.
 * Results are checked through ProfileStore's contents and the latest toast. Every wait idles the
 * main looper in a loop, because the activity finishes its work after the calls return.
 */
package com.valronia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valronia.store.AuthManager
import com.valronia.stubs.ApiServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Backup → restore through the activity: passphrase dialog, document picker result, confirm. */
@RunWith(RobolectricTestRunner::class)
class ProfileBackupFlowTest {
    private val server = ApiServer.shared()
    /**
     * Saved so restore() can put the value back, because ApiServer.shared() is one object used by
     * every test.
     */
    private val autoTrial = server.autoTrialDays
    private lateinit var activity: MainActivity
    // The picked document: a content Uri served from memory (a file Uri needs --add-opens on JDK 17).
    private val uri = Uri.parse("content://docs.test/backup")
    /**
     * Holds the bytes of the last closed output stream. It stays empty until a backup is written,
     * and a test can overwrite it directly to feed a restore a corrupt file.
     */
    private var stored = ByteArray(0)

    @Before fun start() {
        server.autoTrialDays = 0 // no key of the account's own joins the profiles
        val app = RuntimeEnvironment.getApplication()
        // A random ANDROID_ID per test makes every run sign in as a new device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "backup-" + UUID.randomUUID())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Blocks until a token is stored for this device. On timeout, the failure message carries
        // the latest toast.
        idleUntil { AuthManager.getToken(app) != null }
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) {
            // The bytes are captured only on close(), so `stored` holds a backup only after the
            // activity has closed its stream.
            object : ByteArrayOutputStream() { override fun close() { stored = toByteArray() } }
        }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(stored) }
    }

    @After fun restore() { server.autoTrialDays = autoTrial }

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round idles the main looper and then sleeps 10 ms, giving work posted from other
        // threads up to ten seconds to land. The final assert fails with the latest toast to
        // explain a timeout.
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue("toast: " + toast(), cond())
    }
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Compares only the first 20 characters of the string, so a longer or formatted message with
     * the same start still matches. lastOrNull picks the most recently shown of several matching
     * dialogs.
     */
    private fun shownWith(text: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && views(d.window!!.decorView).any { (it as? TextView)?.text?.toString()?.startsWith(activity.getString(text).take(20)) == true }
    }
    /** Answers the showing dialog that carries [text] (other dialogs of the start may be open too). */
    private fun answer(text: Int, pass: String? = null) {
        idleUntil { shownWith(text) != null }
        val d = shownWith(text) as AlertDialog
        // single() fails unless the dialog has exactly one EditText. A null pass leaves the
        // dialog's fields untouched.
        pass?.let { views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(it) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun pickFile() {
        // Pops the picker request from the queue of activities started for result. It is answered
        // with RESULT_OK and the fixed Uri, whatever the request asked for.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun backupThenRestore(backupPass: String, restorePass: String?) {
        activity.backupProfiles()
        answer(R.string.backup_passphrase_title, backupPass)
        pickFile()
        idleUntil { toast() == activity.getString(R.string.backed_up) }
        // Adds a second profile after the backup. A successful restore must drop it, and a failed
        // one leaves two profiles.
        ProfileStore.importFromKeyUrl(activity, "[qeli]\nserver = added.later.test\nport = 443")
        activity.restoreProfiles()
        pickFile()
        // A backup made with an empty passphrase is restored without a passphrase dialog, so
        // callers pass null and only the confirm dialog follows.
        if (restorePass != null) answer(R.string.restore_passphrase_title, restorePass)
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
            // The first round uses "" and expects no restore passphrase; the second uses "s3cret".
            // Each restore removes the profile added after the backup, so load() equals the one
            // saved profile and the toast reports 1.
            backupThenRestore(pass, pass.ifEmpty { null })
            answer(R.string.restore_confirm)
            assertEquals(saved, ProfileStore.load(activity))
            assertEquals(activity.getString(R.string.restored, 1), toast())
        }
    }

    @Test
    fun wrongPassphraseAndBadFileReported() {
        ProfileStore.importFromKeyUrl(activity, "[qeli]\nserver = kept.test\nport = 443")
        backupThenRestore("s3cret", "guess")
        idleUntil { toast() == activity.getString(R.string.wrong_passphrase) }
        // Two profiles remain: the original and the one added after the backup, so a wrong
        // passphrase changes nothing.
        assertEquals(2, ProfileStore.load(activity).size)

        // The next read now returns malformed bytes. The toast is matched against the
        // restore_failed text formatted with an empty detail, used as a prefix.
        stored = "{broken".toByteArray()
        activity.restoreProfiles()
        pickFile()
        idleUntil { toast()?.startsWith(activity.getString(R.string.restore_failed, "")) == true }
        assertEquals(2, ProfileStore.load(activity).size)
    }
}
