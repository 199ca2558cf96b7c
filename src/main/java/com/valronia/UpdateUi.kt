package com.valronia

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.valronia.update.UpdateInstaller
import com.valronia.update.UpdateManager
import com.valronia.update.model.UpdateInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Starts the update checks: the card follows UpdateManager.state, one check runs now. */
internal fun MainActivity.startUpdateChecks() {
    binding.btnCheckUpdateRow.setOnClickListener { showUpdatesDialog() }
    lifecycleScope.launch { UpdateManager.state.collect(UpdateStateCollector(this@startUpdateChecks)) }
    lifecycleScope.launch {
        try {
            UpdateManager.check(this@startUpdateChecks)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            UpdateManager.setState(UpdateManager.State.Idle)
        }
    }
}

/** Settings' "check for updates": a dialog whose status line checkForUpdates fills in. */
internal fun MainActivity.showUpdatesDialog() {
    val pad = (24 * resources.displayMetrics.density).toInt()
    val status = TextView(this).apply {
        text = getString(R.string.update_checking)
        setPadding(pad, pad / 2, pad, 0)
    }
    AlertDialog.Builder(this)
        .setTitle(R.string.update_section)
        .setView(status)
        .setPositiveButton(R.string.close, null)
        .show()
    lifecycleScope.launch {
        try {
            checkForUpdates(this@showUpdatesDialog, status)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            status.text = getString(R.string.update_check_failed)
        }
    }
}

/** The update offer; a required update (this version is below the minimum supported) has no "later". */
internal fun MainActivity.showUpdatePrompt(info: UpdateInfo, required: Boolean) {
    val mustUpdate = required || currentVersionCode() < info.minSupportedVersionCode
    val message = buildString {
        if (mustUpdate) append(getString(R.string.update_required)).append("\n\n")
        append(info.versionName)
        if (info.notes.isNotBlank()) append("\n\n").append(getString(R.string.update_notes_label)).append('\n').append(info.notes)
    }
    val builder = AlertDialog.Builder(this)
        .setTitle(R.string.update_available_title)
        .setMessage(message)
        .setCancelable(!mustUpdate)
        .setPositiveButton(R.string.update_install) { _, _ -> installUpdate(info) }
    if (!mustUpdate) builder.setNegativeButton(R.string.update_later, null)
    builder.show()
}

/** Shows UpdateManager's state on the update card of the main screen. */
internal fun MainActivity.renderUpdateState(state: UpdateManager.State) {
    val card = binding.updateCard
    val install = binding.btnUpdateInstall
    install.isEnabled = true
    install.setText(R.string.update_install)
    binding.btnUpdateLater.setOnClickListener { card.visibility = View.GONE }
    when (state) {
        is UpdateManager.State.Idle, is UpdateManager.State.Checking, is UpdateManager.State.Installed -> {
            card.visibility = View.GONE
            return
        }
        is UpdateManager.State.Available -> {
            pendingUpdateInfo = state.info
            showCard(getString(R.string.update_available_title), notesOf(state.info))
            install.setOnClickListener { installUpdate(state.info) }
            if (currentVersionCode() < state.info.minSupportedVersionCode) showUpdatePrompt(state.info, true)
        }
        is UpdateManager.State.Downloading -> {
            showCard(getString(R.string.update_downloading_title), progressText(state.bytes, state.total))
            install.isEnabled = false
        }
        is UpdateManager.State.Verifying -> {
            showCard(getString(R.string.update_downloading_title), getString(R.string.update_downloading) + " 100%")
            install.isEnabled = false
        }
        is UpdateManager.State.ReadyToInstall -> {
            showCard(getString(R.string.update_available_title), notesOf(state.info))
            install.setOnClickListener { installUpdate(state.info) }
        }
        is UpdateManager.State.Installing -> {
            showCard(getString(R.string.update_installing), state.info.versionName)
            install.isEnabled = false
        }
        is UpdateManager.State.Error -> {
            showCard(getString(R.string.update_section), state.message)
            install.setText(R.string.update_retry)
            val info = UpdateManager.pendingInfo ?: pendingUpdateInfo
            install.setOnClickListener {
                UpdateManager.dismissError()
                if (info != null) installUpdate(info)
                else lifecycleScope.launch { UpdateManager.check(this@renderUpdateState) }
            }
            binding.btnUpdateLater.setOnClickListener {
                UpdateManager.dismissError()
                card.visibility = View.GONE
            }
        }
    }
}

private fun MainActivity.showCard(title: String, notes: String) {
    binding.tvUpdateTitle.text = title
    binding.tvUpdateNotes.text = notes
    binding.updateCard.visibility = View.VISIBLE
}

private fun MainActivity.notesOf(info: UpdateInfo): String =
    if (info.notes.isBlank()) info.versionName else "${info.versionName}\n${info.notes}"

private fun MainActivity.progressText(bytes: Long, total: Long): String {
    val mb = { n: Long -> "%.1f".format(n / 1048576.0) }
    val done = if (total > 0) "${bytes * 100 / total}% (${mb(bytes)} / ${mb(total)} MB)" else "${mb(bytes)} MB"
    return getString(R.string.update_downloading) + " " + done
}

/** Installing needs the user's leave to install apps from this source; without it, the setting opens. */
private fun MainActivity.installUpdate(info: UpdateInfo) {
    if (!UpdateInstaller.canInstallPackages(this)) {
        Toast.makeText(this, R.string.update_permission_needed, Toast.LENGTH_LONG).show()
        startActivity(UpdateInstaller.installPermissionIntent(this))
        return
    }
    UpdateManager.installOrDownload(this, info)
}
