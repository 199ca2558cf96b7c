/*
 * Shows installed apps as rows with a checkbox each and writes each checkbox change into the
 * shared selectedApps set of package names. While rbAll is the checked button in rgMode, the boxes
 * are disabled and any toggle is undone, so the set stays as it was.
 */
package com.valronia

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

class AppPickerAdapter(
    private val apps: List<MainActivity.AppEntry>,
    private val activity: MainActivity,
    private val selectedApps: MutableSet<String>,
    private val rgMode: RadioGroup,
    private val rbAll: RadioButton
) : BaseAdapter() {
    override fun getCount(): Int = apps.size
    override fun getItem(position: Int): MainActivity.AppEntry = apps[position]
    override fun getItemId(position: Int): Long = position.toLong()
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: activity.layoutInflater.inflate(R.layout.item_app_picker, parent, false)
        val entry = apps[position]
        v.findViewById<ImageView>(R.id.appIcon).setImageDrawable(entry.icon)
        v.findViewById<TextView>(R.id.appName).text = entry.label
        v.findViewById<TextView>(R.id.appPackage).text = entry.pkg
        val cb = v.findViewById<CheckBox>(R.id.appCheck)
        // Removes the listener left on a recycled row first, so setting isChecked below cannot add
        // or remove the previous entry's package.
        cb.setOnCheckedChangeListener(null)
        cb.isChecked = entry.pkg in selectedApps
        // Enabled state is set only here, from the radio selection at the time the row is bound.
        cb.isEnabled = rgMode.checkedRadioButtonId != rbAll.id
        cb.setOnCheckedChangeListener { _, checked ->
            // In "all apps" mode the selection stays unchecked and unchanged.
            if (rgMode.checkedRadioButtonId == rbAll.id) {
                // Unchecking fires the listener again with checked false, and it returns here
                // again without touching selectedApps.
                cb.isChecked = false
                return@setOnCheckedChangeListener
            }
            // Because selectedApps is a set, adding or removing the same package twice leaves it
            // unchanged.
            if (checked) {
                selectedApps.add(entry.pkg)
            } else {
                selectedApps.remove(entry.pkg)
            }
        }
        return v
    }
}
