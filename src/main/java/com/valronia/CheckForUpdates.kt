/*
 * Asks UpdateRepository for a build newer than the current version code and shows the result in
 * status. When one exists, tapping status opens the update prompt, and the activity keeps the
 * update info, APK URL and version label.
 */
package com.valronia

import android.widget.TextView
import com.valronia.update.UpdateRepository

internal suspend fun checkForUpdates(activity: MainActivity, status: TextView) {
    val update = UpdateRepository.findUpdate(activity, activity.currentVersionCode())
    if (update == null) {
        status.text = activity.getString(R.string.update_latest)
    } else {
        status.text = activity.getString(R.string.update_available_open, update.versionName)
        status.setOnClickListener { activity.showUpdatePrompt(update, false) }
        activity.pendingUpdateInfo = update
        activity.updateUrl = update.apkUrl
        activity.binding.tvVersion.text = activity.getString(R.string.version_update_available, activity.appVersion())
    }
}
