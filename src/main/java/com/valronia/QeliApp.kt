/*
 * The application chains a crash recorder in front of any existing uncaught-exception handler and
 * starts sending pending reports. Its companion stores the chosen language in the "app_state"
 * preferences, recreates an activity when the language changes, and builds the localized context
 * that activities attach through.
 */
package com.valronia

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.work.Configuration as WorkConfiguration
import com.valronia.store.ErrorReporter
import java.util.Locale

/**
 * The application: keeps the chosen language ("ru" or "en"), records uncaught crashes and sends the
 * pending reports at start.
 */
open class QeliApp : Application(), WorkConfiguration.Provider {

    override fun onCreate() {
        super.onCreate()
        // The previous handler is kept so the platform's usual crash handling still runs after the
        // crash is recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            ErrorReporter.recordCrash(this, error)
            // No handler may have been installed before, so a null one is skipped.
            previous?.uncaughtException(thread, error)
        }
        ErrorReporter.flushAsync(this)
    }

    // The default process is named after the package, so WorkManager schedules work in this one.
    override fun getWorkManagerConfiguration(): WorkConfiguration =
        WorkConfiguration.Builder().setDefaultProcessName(packageName).build()

    companion object {
        private const val PREFS = "app_state"
        private const val KEY_LANGUAGE = "language"

        /** The stored language, or the device's when it is Russian, else English. */
        fun language(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
                ?: if (Locale.getDefault().language == "ru") "ru" else "en"

        /** Stores [lang] and shows an activity passed as [ctx] again in that language. */
        fun setLanguage(ctx: Context, lang: String) {
            // Choosing the current language neither writes anything nor recreates the activity.
            if (lang == language(ctx)) return
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).apply()
            (ctx as? Activity)?.recreate()
        }

        /** A context whose resources use the stored language; activities attach through it. */
        fun localized(base: Context): Context {
            val locale = Locale(language(base))
            // Setting the process-wide default makes code that formats with Locale.getDefault()
            // follow the chosen language too.
            Locale.setDefault(locale)
            // The configuration is copied, so base's own configuration is left untouched.
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
