/*
 * Copies the "app_state" preferences into the settings widgets, then writes them back through
 * save(), which reads every widget and stores the full set in one edit. Stored values are loaded
 * before any listener is attached, so restoring them triggers no save and no language change. Each
 * toggle saves at once. The two text fields have no listeners, so they are stored only when a
 * toggle changes or in onPause. The host must be MainActivity, as the casts require; it handles
 * back, updates, backup and restore.
 */
package com.valronia

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Настройки: автозапуск (при запуске приложения / при загрузке устройства),
 * обход LAN и резервное копирование профилей. Все флажки сохраняются сразу,
 * как только меняются — отдельной кнопки «Сохранить» нет.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act = requireActivity() as MainActivity
        val prefs = act.getSharedPreferences("app_state", Context.MODE_PRIVATE)
        val cbLaunch = view.findViewById<CheckBox>(R.id.cbLaunch)
        val cbBoot = view.findViewById<CheckBox>(R.id.cbBoot)
        val cbLan = view.findViewById<CheckBox>(R.id.cbLan)
        val cbTrustedWifi = view.findViewById<CheckBox>(R.id.cbTrustedWifi)
        val etTrusted = view.findViewById<TextInputEditText>(R.id.etTrusted)
        val tlTrusted = view.findViewById<TextInputLayout>(R.id.tlTrusted)
        cbLaunch.isChecked = prefs.getBoolean("auto_connect_launch", false)
        cbBoot.isChecked = prefs.getBoolean("auto_connect_boot", false)
        cbLan.isChecked = prefs.getBoolean("allow_lan", false)
        cbTrustedWifi.isChecked = prefs.getBoolean("trusted_wifi_enabled", false)
        etTrusted.setText(prefs.getString("trusted_wifi_ssids", ""))

        // Авто-подбор рабочего профиля и интервал переподбора.
        val cbProbe = view.findViewById<CheckBox>(R.id.cbAutoProbe)
        val etProbe = view.findViewById<TextInputEditText>(R.id.etProbe)
        val tlProbe = view.findViewById<TextInputLayout>(R.id.tlProbe)
        // Auto-probe defaults to on, and the other flags default to off.
        cbProbe.isChecked = prefs.getBoolean("auto_probe_profiles", true)
        // The stored interval is clamped on load as well, so an out-of-range saved value is shown
        // already corrected.
        etProbe.setText(ProfileAutoProbePolicy.clampIntervalSeconds(
            prefs.getInt("probe_interval_secs", ProfileAutoProbePolicy.DEFAULT_INTERVAL_SECONDS)
        ).toString())
        val onProbeChanged = {
            val en = cbProbe.isChecked
            tlProbe.isEnabled = en
            etProbe.isEnabled = en
            save()
        }
        // The enabled state is set directly instead of through onProbeChanged, so opening the page
        // writes nothing.
        tlProbe.isEnabled = cbProbe.isChecked
        etProbe.isEnabled = cbProbe.isChecked
        cbProbe.setOnCheckedChangeListener { _, _ -> onProbeChanged() }

        val rgLang = view.findViewById<RadioGroup>(R.id.rgLang)
        val rgLogLevel = view.findViewById<RadioGroup>(R.id.rgLogLevel)
        // The language comes from QeliApp, not from these preferences, and save never writes it.
        val lang = QeliApp.language(requireContext())
        rgLang.check(if (lang == "ru") R.id.rbLangRu else R.id.rbLangEn)
        rgLogLevel.check(
            if (prefs.getString("log_level", "info") == "debug") R.id.rbLogDetailed
            else R.id.rbLogCompact
        )

        // Turning trusted Wi-Fi on saves first and then asks the activity for its permissions;
        // turning it off only saves.
        val updateTrustedFieldState = {
            val enabled = cbTrustedWifi.isChecked
            tlTrusted.isEnabled = enabled
            etTrusted.isEnabled = enabled
            save()
            if (enabled) act.requestTrustedWifiPermissionsSafe()
        }
        // Calling updateTrustedFieldState here would save and ask for permissions each time the
        // page opens.
        tlTrusted.isEnabled = cbTrustedWifi.isChecked
        etTrusted.isEnabled = cbTrustedWifi.isChecked
        cbTrustedWifi.setOnCheckedChangeListener { _, _ -> updateTrustedFieldState() }
        for (cb in listOf(cbLaunch, cbBoot, cbLan)) {
            cb.setOnCheckedChangeListener { _, _ -> save() }
        }

        rgLang.setOnCheckedChangeListener { _, checkedId ->
            val newLang = if (checkedId == R.id.rbLangRu) "ru" else "en"
            QeliApp.setLanguage(requireContext(), newLang)
        }
        // save reads only the selected button: it stores "debug" for the detailed option and
        // "info" for anything else.
        rgLogLevel.setOnCheckedChangeListener { _, _ -> save() }

        view.findViewById<View>(R.id.btnBack).setOnClickListener { act.closeSettingsPage() }
        view.findViewById<View>(R.id.btnCheckUpdate).setOnClickListener {
            act.showUpdatesDialog()
        }
        view.findViewById<View>(R.id.btnBackup).setOnClickListener { act.backupProfiles() }
        view.findViewById<View>(R.id.btnRestore).setOnClickListener { act.restoreProfiles() }
    }

    override fun onPause() {
        super.onPause()
        save()
    }

    private fun save() {
        // Once the view is destroyed there are no widgets to read, so nothing is written.
        val view = view ?: return
        val act = requireActivity() as MainActivity
        val prefs = act.getSharedPreferences("app_state", Context.MODE_PRIVATE)
        // Parsing and then serializing stores the SSID list in TrustedWifiPolicy's serialized
        // form, not as the raw text.
        val trusted = TrustedWifiPolicy.serialize(
            TrustedWifiPolicy.parse(view.findViewById<TextInputEditText>(R.id.etTrusted).text?.toString())
        )
        // Empty or non-numeric interval text falls back to DEFAULT_INTERVAL_SECONDS before
        // clamping; apply writes asynchronously.
        prefs.edit()
            .putBoolean("auto_connect_launch", view.findViewById<CheckBox>(R.id.cbLaunch).isChecked)
            .putBoolean("auto_connect_boot", view.findViewById<CheckBox>(R.id.cbBoot).isChecked)
            .putBoolean("allow_lan", view.findViewById<CheckBox>(R.id.cbLan).isChecked)
            .putBoolean("trusted_wifi_enabled", view.findViewById<CheckBox>(R.id.cbTrustedWifi).isChecked)
            .putString("trusted_wifi_ssids", trusted)
            // Авто-подбор профиля.
            .putBoolean("auto_probe_profiles", view.findViewById<CheckBox>(R.id.cbAutoProbe).isChecked)
            .putInt("probe_interval_secs", ProfileAutoProbePolicy.clampIntervalSeconds(
                view.findViewById<TextInputEditText>(R.id.etProbe).text?.toString()?.toIntOrNull()
                    ?: ProfileAutoProbePolicy.DEFAULT_INTERVAL_SECONDS
            ))
            .putString(
                "log_level",
                if (view.findViewById<RadioGroup>(R.id.rgLogLevel).checkedRadioButtonId == R.id.rbLogDetailed) "debug" else "info",
            )
            .apply()
    }
}
