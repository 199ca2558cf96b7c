/*
 * Holds the auto-probe interval limits and clamps any interval into them, so a stored 5 becomes 10
 * and 7200 becomes 3600.
 */
package com.valronia

/** How often the auto-probe loop re-checks the profiles (settings' probe_interval_secs). */
object ProfileAutoProbePolicy {
    /** The interval used when none is stored. */
    const val DEFAULT_INTERVAL_SECONDS = 30
    const val MIN_INTERVAL_SECONDS = 10
    const val MAX_INTERVAL_SECONDS = 3600

    /** Brings a stored or typed interval into 10..3600 seconds. */
    fun clampIntervalSeconds(seconds: Int): Int = seconds.coerceIn(MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS)
}
