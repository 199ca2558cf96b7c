/*
 * Maps each install-status broadcast onto UpdateManager. A pending user action launches the
 * system's confirmation screen, and success sets Installed. Any other status, or a pending action
 * that lacks a confirmation intent, goes to sessionFailed. sessionFailed first tries
 * UpdateInstaller.fallbackInstall and sets Error only if that does not start.
 */
package com.valronia.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.valronia.R

/**
 * Receives the outcome of the PackageInstaller session UpdateInstaller committed
 * (ACTION_INSTALL_STATUS) and turns it into UpdateManager's state.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != UpdateInstaller.ACTION_INSTALL_STATUS) return
        // A missing status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system asks the user to confirm: its confirmation screen comes with the intent.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // NEW_TASK is needed because the start comes from a receiver's context, not
                    // from an activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    sessionFailed(context, message)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> UpdateManager.setState(UpdateManager.State.Installed)
            else -> {
                Log.w(UpdateInstaller.TAG, "Install session failed: status=$status $message")
                sessionFailed(context, message)
            }
        }
    }

    /** The session failed: the system installer (ACTION_VIEW) gets the same file, else Error. */
    private fun sessionFailed(context: Context, message: String?) {
        // When the fallback starts, no Error is set and the state stays as it was.
        if (UpdateInstaller.fallbackInstall(context)) return
        UpdateManager.setState(UpdateManager.State.Error(message ?: context.getString(R.string.unknown_error)))
    }
}
