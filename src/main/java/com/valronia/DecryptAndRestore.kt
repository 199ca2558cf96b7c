/*
 * Decrypts backup bytes with the passphrase off the main thread, then passes the JSON to the
 * activity's restore confirmation, showing a long toast if either step fails.
 */
package com.valronia

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptAndRestore(activity: MainActivity, bytes: ByteArray, pass: String) {
    val json = try {
        withContext(Dispatchers.Default) { decryptBackup(bytes, pass) }
    } catch (e: Exception) {
        Toast.makeText(activity, activity.getString(R.string.wrong_passphrase), Toast.LENGTH_LONG).show()
        return
    } finally {
        // Runs after success or failure, so the caller's buffer always ends up zeroed.
        bytes.fill(0)
    }
    try {
        activity.confirmAndRestore(json)
    } catch (e: Exception) {
        Toast.makeText(
            activity,
            activity.getString(R.string.restore_failed, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}
