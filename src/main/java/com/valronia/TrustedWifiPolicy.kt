package com.valronia

/**
 * Rules of the trusted Wi-Fi pause: the tunnel stops on a listed Wi-Fi network and comes back when
 * the device leaves it.
 */
object TrustedWifiPolicy {

    /** What the service knows about the current underlying network. */
    enum class NetworkKind {
        TRUSTED_WIFI,
        /** Wi-Fi whose SSID cannot be read (location access missing or redacted): maybe trusted. */
        WIFI_UNKNOWN,
        OTHER_WIFI,
        CELLULAR,
        OTHER,
        NONE
    }

    enum class PauseCompletionAction { RESUME, RESUME_AFTER_REDACTION, STOP, WAIT }

    /** A kill switch or Android's lockdown must keep the tunnel up, so there is no pause then. */
    fun canPause(killSwitch: Boolean, lockdown: Boolean): Boolean = !killSwitch && !lockdown

    /**
     * STOP when the connection is no longer wanted; RESUME when the pause cannot be held safely
     * (no hard reservation) or nothing would tell when the trusted network is left (no observer),
     * and when the network is no longer trusted; RESUME_AFTER_REDACTION when the Wi-Fi's SSID is
     * not readable yet, so it is looked at again later; WAIT while on trusted Wi-Fi.
     */
    fun pauseCompletionAction(
        desired: Boolean,
        hardReservation: Boolean,
        kind: NetworkKind,
        observerRegistered: Boolean
    ): PauseCompletionAction = when {
        !desired -> PauseCompletionAction.STOP
        !hardReservation || !observerRegistered -> PauseCompletionAction.RESUME
        kind == NetworkKind.TRUSTED_WIFI -> PauseCompletionAction.WAIT
        kind == NetworkKind.WIFI_UNKNOWN -> PauseCompletionAction.RESUME_AFTER_REDACTION
        else -> PauseCompletionAction.RESUME
    }

    /** After the delay the tunnel resumes unless the device is (still) on trusted Wi-Fi. */
    fun shouldResumeAfterDelay(kind: NetworkKind, resumeEvenIfTrusted: Boolean): Boolean =
        resumeEvenIfTrusted || kind != NetworkKind.TRUSTED_WIFI

    /** Capability changes count only for the network the service is following. */
    fun shouldEvaluateCallback(isCurrent: Boolean): Boolean = isCurrent

    /** SSIDs from the settings text: one per line or comma-separated, quotes stripped, no blanks or duplicates. */
    fun parse(text: String?): List<String> =
        text.orEmpty().split('\n', '\r', ',')
            .map { it.trim().removeSurrounding("\"").trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    fun serialize(list: List<String>): String = list.joinToString("\n")
}
