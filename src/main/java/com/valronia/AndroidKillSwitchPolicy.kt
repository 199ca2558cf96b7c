/*
 * Reduces a kill-switch request and the device's VPN state to one readiness value. The checks run
 * in the order of the when, so the first unmet condition is reported even if later ones also fail.
 */
package com.valronia

object AndroidKillSwitchPolicy {
    const val LOCKDOWN_STATUS_API = 29

    fun evaluate(
        requested: Boolean,
        fullTunnel: Boolean,
        apiLevel: Int,
        alwaysOn: Boolean,
        lockdown: Boolean
    ): AndroidKillSwitchReadiness = when {
        !requested -> AndroidKillSwitchReadiness.NOT_REQUESTED
        !fullTunnel -> AndroidKillSwitchReadiness.SPLIT_TUNNEL_IGNORED
        apiLevel < LOCKDOWN_STATUS_API -> AndroidKillSwitchReadiness.LOCKDOWN_NOT_OBSERVABLE
        !alwaysOn -> AndroidKillSwitchReadiness.ALWAYS_ON_DISABLED
        !lockdown -> AndroidKillSwitchReadiness.LOCKDOWN_DISABLED
        else -> AndroidKillSwitchReadiness.READY
    }
}
