/*
 * Builds the per-app routing page in code each time it opens and swaps it in place of the
 * connection view. A coroutine fills the app list through loadAppsIntoDialog, which shares the
 * mutable selectedApps set and the adapter holder with this page. Save stores the mode and the
 * selection and swaps the views back; Back only swaps them back. loadSelectableAppsFiltered
 * supplies the launchable apps to choose from.
 */
package com.valronia

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Per-app routing page (viewRouting): all apps, only the selected ones, or all but the selected
 * ones. Saved as per_app_mode / per_app_list; the service applies it at the next connect.
 */
internal fun MainActivity.openRoutingPage() {
    val prefs = getSharedPreferences("app_state", Context.MODE_PRIVATE)
    binding.viewConnection.visibility = View.GONE
    binding.viewRouting.visibility = View.VISIBLE

    val root = binding.routingBody
    // Clearing the body first keeps a reopened page from stacking a second set of controls.
    root.removeAllViews()
    val rgMode = RadioGroup(this)
    // Each button gets a generated id, so check() and checkedRadioButtonId can tell the three
    // options apart.
    fun option(text: Int) = RadioButton(this).apply { id = View.generateViewId(); setText(text) }.also { rgMode.addView(it) }
    val rbAll = option(R.string.per_app_all)
    val rbInclude = option(R.string.per_app_include)
    val rbExclude = option(R.string.per_app_exclude)
    // A missing or unknown stored mode selects "all apps".
    rgMode.check(when (prefs.getString("per_app_mode", "all")) {
        "include" -> rbInclude.id
        "exclude" -> rbExclude.id
        else -> rbAll.id
    })
    root.addView(rgMode)
    val loading = TextView(this).apply { setText(R.string.loading_apps) }
    root.addView(loading)
    val listView = ListView(this)
    // A height of 0 with weight 1 makes the list take the space left below the radio group.
    root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // The stored set is copied into a new mutable set, because the set returned by getStringSet
    // must not be changed.
    val selectedApps = prefs.getStringSet("per_app_list", emptySet()).orEmpty().toMutableSet()
    // The holder stays empty until loadAppsIntoDialog creates the adapter, so the listener above
    // does nothing before the list is loaded.
    val adapterRef = Ref.ObjectRef<BaseAdapter>()
    // The rows' checkboxes follow the mode (disabled for all apps).
    rgMode.setOnCheckedChangeListener { _, _ -> adapterRef.element?.notifyDataSetChanged() }
    lifecycleScope.launch {
        loadAppsIntoDialog(root, loading, adapterRef, listView, this@openRoutingPage, selectedApps, rgMode, rbAll)
    }

    binding.btnRoutingSave.setOnClickListener {
        val mode = when (rgMode.checkedRadioButtonId) {
            rbInclude.id -> "include"
            rbExclude.id -> "exclude"
            else -> "all"
        }
        // A HashSet copy is stored, so later changes to selectedApps cannot reach the saved value;
        // the selection is saved even in "all" mode.
        prefs.edit().putString("per_app_mode", mode).putStringSet("per_app_list", HashSet(selectedApps)).apply()
        Toast.makeText(this, if (mode == "all") R.string.per_app_all_toast else R.string.per_app_selected_toast,
            Toast.LENGTH_SHORT).show()
        // The extra reconnect toast appears only while a connection is up.
        if (isConnected) Toast.makeText(this, R.string.per_app_reconnect_toast, Toast.LENGTH_LONG).show()
        closeRoutingPage()
    }
    binding.btnRoutingBack.setOnClickListener { closeRoutingPage() }
}

private fun MainActivity.closeRoutingPage() {
    binding.viewRouting.visibility = View.GONE
    binding.viewConnection.visibility = View.VISIBLE
}

/** Launchable apps other than this one, sorted by label. */
internal fun MainActivity.loadSelectableAppsFiltered(): List<MainActivity.AppEntry> {
    val pm = packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // distinctBy removes apps that have several launcher activities, the app's own package is left
    // out, and an icon that fails to load becomes null.
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != packageName }
        .map { MainActivity.AppEntry(it.loadLabel(pm).toString(), it.packageName, runCatching { it.loadIcon(pm) }.getOrNull()) }
        .sortedWith(AppLabelSortComparator())
}
