/*
 * Backs up and restores the saved profiles through documents the user picks. A backup takes
 * ProfileStore's JSON, passes it through BackupCrypto.encrypt with the typed passphrase and writes
 * it. A restore reads the bytes, asks for a passphrase only when BackupCrypto.isEncrypted says so,
 * and hands them to decryptAndRestore. confirmAndRestore is the final step: it counts the
 * profiles, asks the user, then replaces the store and reloads the list. File work runs on
 * Dispatchers.IO inside lifecycleScope, and dialogs and toasts run back on the main thread.
 */
package com.valronia

import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.valronia.crypto.BackupCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks for a passphrase (empty allowed unless [required]) and passes it on OK. */
private fun MainActivity.askPassphrase(title: Int, required: Boolean, onPass: (String) -> Unit) {
    // The password input type hides the typed characters.
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Only the hint depends on required; the OK button passes on whatever text is there.
        hint = getString(if (required) R.string.backup_passphrase_hint else R.string.backup_passphrase_hint_optional)
    }
    AlertDialog.Builder(this)
        .setTitle(title)
        .setView(input)
        .setPositiveButton(R.string.ok) { _, _ -> onPass(input.text.toString()) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** Writes the profiles to a file the user picks, encrypted when a passphrase is given. */
internal fun MainActivity.backupProfiles() {
    // ProfileStore.load also returns an empty list for an unreadable store, so that case stops
    // here too, before any passphrase or file is asked for.
    if (ProfileStore.load(this).isEmpty()) {
        Toast.makeText(this, R.string.nothing_to_back_up, Toast.LENGTH_SHORT).show()
        return
    }
    askPassphrase(R.string.backup_passphrase_title, required = false) { pass ->
        createDocument("profiles-backup.json") { uri ->
            lifecycleScope.launch {
                // runCatching turns any failure, whether in encryption, a null stream hitting !!
                // or the write itself, into false instead of a crash.
                val ok = withContext(Dispatchers.IO) {
                    runCatching {
                        val bytes = BackupCrypto.encrypt(ProfileStore.exportJson(this@backupProfiles), pass)
                        contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                    }.isSuccess
                }
                // This runs after withContext returns, so the toast is shown on the main thread.
                Toast.makeText(
                    this@backupProfiles,
                    if (ok) R.string.backed_up else R.string.backup_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}

/** Reads a backup the user picks; an encrypted one asks for its passphrase first. */
internal fun MainActivity.restoreProfiles() {
    openDocument { uri ->
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // The whole file is read into memory, because the encryption check and decryption
                // both need all of its bytes.
                runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            }.getOrElse { e ->
                Toast.makeText(
                    this@restoreProfiles,
                    getString(R.string.restore_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
                // A read failure ends this coroutine after the toast; an exception with no message
                // fills the string's argument with "".
                return@launch
            }
            if (BackupCrypto.isEncrypted(bytes)) {
                // The dialog's OK callback runs outside this coroutine, so it starts its own
                // coroutine in lifecycleScope to call decryptAndRestore.
                askPassphrase(R.string.restore_passphrase_title, required = true) { pass ->
                    lifecycleScope.launch { decryptAndRestore(this@restoreProfiles, bytes, pass) }
                }
            } else {
                // A plain backup goes on with an empty passphrase and no dialog.
                decryptAndRestore(this@restoreProfiles, bytes, "")
            }
        }
    }
}

/**
 * Asks before replacing every profile with the backup's. Malformed or empty backup JSON throws here,
 * before the question, so the caller reports restore_failed.
 */
internal fun MainActivity.confirmAndRestore(json: String?) {
    // A null json fails here with "empty backup", and malformed JSON fails in parseProfiles. Both
    // happen before the dialog, and the count, for example 3, fills the confirmation message.
    val count = ProfileStore.parseProfiles(requireNotNull(json) { "empty backup" }).size
    AlertDialog.Builder(this)
        .setMessage(getString(R.string.restore_confirm, count))
        .setPositiveButton(R.string.ok) { _, _ ->
            ProfileStore.replaceAll(this, json)
            // Reloads the on-screen list so it shows the restored profiles.
            loadProfiles()
            Toast.makeText(this, getString(R.string.restored, count), Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
