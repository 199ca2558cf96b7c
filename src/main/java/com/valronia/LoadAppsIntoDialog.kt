/*
 * Fills an app picker dialog by loading the filtered app list on the IO dispatcher, then replacing
 * the loading text with a new AppPickerAdapter set on listView. The adapter is also stored in
 * adapterRef so the caller can reach it, and an empty list adds a no-apps message.
 */
package com.valronia

import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAppsIntoDialog(
    root: LinearLayout,
    loading: TextView,
    adapterRef: Ref.ObjectRef<BaseAdapter>,
    listView: ListView,
    activity: MainActivity,
    selectedApps: MutableSet<String>,
    rgMode: RadioGroup,
    rbAll: RadioButton
) {
    val apps: List<MainActivity.AppEntry> = withContext(Dispatchers.IO) {
        activity.loadSelectableAppsFiltered()
    }
    root.removeView(loading)

    adapterRef.element = AppPickerAdapter(apps, activity, selectedApps, rgMode, rbAll)
    listView.adapter = adapterRef.element

    if (apps.isEmpty()) {
        root.addView(TextView(activity).apply { text = activity.getString(R.string.no_apps_found) })
    }
}
