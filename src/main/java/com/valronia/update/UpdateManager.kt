/*
 * Drives the update flow through a single StateFlow that observers watch. check asks
 * UpdateRepository for an update newer than the installed version code. installOrDownload either
 * installs an already prepared file or stores the info in pendingInfo and then starts
 * UpdateDownloadService. cancel stops that service, deletes the partial file and returns the flow
 * to Idle.
 */
package com.valronia.update

import android.content.Context
import android.content.Intent
import com.valronia.update.model.UpdateInfo
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UpdateManager {

    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Available(val info: UpdateInfo) : State()
        data class Downloading(val info: UpdateInfo, val bytes: Long, val total: Long) : State()
        data class Verifying(val info: UpdateInfo) : State()
        data class ReadyToInstall(val info: UpdateInfo, val apkFile: File) : State()
        data class Installing(val info: UpdateInfo) : State()
        data class Error(val message: String) : State()
        object Installed : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Set just before the download service is started and cleared by cancel.
     */
    @Volatile internal var pendingInfo: UpdateInfo? = null

    /**
     * Public and unchecked, so other components can move the flow to any state.
     */
    fun setState(s: State) { _state.value = s }

    suspend fun check(context: Context) {
        // A running download, verification, ready file or install is left alone; otherwise its
        // state would be replaced by Checking.
        val s = _state.value
        if (s is State.Downloading || s is State.Verifying || s is State.ReadyToInstall || s is State.Installing) return
        _state.value = State.Checking
        val info = UpdateRepository.findUpdate(context, currentVersionCode(context))
        // A null result means there is no update, so the flow returns to Idle.
        _state.value = if (info == null) State.Idle else State.Available(info)
    }

    fun installOrDownload(context: Context, info: UpdateInfo) {
        val ready = _state.value as? State.ReadyToInstall
        // A ready file is reused only for the same version code and only if it still exists; for
        // example, a file ready for version 42 does not match a request for version 43, so version
        // 43 is downloaded.
        if (ready != null && ready.info.versionCode == info.versionCode && ready.apkFile.exists()) {
            startInstall(context, info, ready.apkFile)
        } else {
            pendingInfo = info
            context.startForegroundService(Intent(context, UpdateDownloadService::class.java))
        }
    }

    internal fun startInstall(context: Context, info: UpdateInfo, apkFile: File) {
        // Installing is set before the call; if the request is accepted, the state stays
        // Installing until another component changes it.
        setState(State.Installing(info))
        val accepted = try { UpdateInstaller.install(context, apkFile) } catch (_: Exception) { false }
        if (!accepted) setState(State.Error("Не удалось запустить установку"))
    }

    fun cancel(context: Context) {
        // Falls back to the Downloading state's info so that the partial file is still deleted
        // when pendingInfo is null.
        val info = pendingInfo ?: (_state.value as? State.Downloading)?.info
        context.stopService(Intent(context, UpdateDownloadService::class.java))
        if (info != null) UpdateDownloader.deletePartial(context, info)
        pendingInfo = null
        setState(State.Idle)
    }

    /**
     * Any state other than Error is left unchanged.
     */
    fun dismissError() { if (_state.value is State.Error) setState(State.Idle) }

    fun currentVersionCode(context: Context): Long {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (_: Exception) { 0L }
    }
}
