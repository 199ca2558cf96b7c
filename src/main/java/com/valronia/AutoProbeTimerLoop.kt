package com.valronia

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.autoProbeTimerLoop(
    scope: CoroutineScope,
    runImmediately: Boolean,
    prefs: SharedPreferences
) {
    if (runImmediately) {
        pingAll(false)
    }
    while (scope.isActive) {
        // Re-read on every cycle, so a changed interval applies from the next wait. The stored
        // value, or the default interval if unset, is clamped first.
        val intervalSec = ProfileAutoProbePolicy.clampIntervalSeconds(prefs.getInt("probe_interval_secs", ProfileAutoProbePolicy.DEFAULT_INTERVAL_SECONDS))
        delay(intervalSec * 1000L)
        pingAll(false)
    }
}
