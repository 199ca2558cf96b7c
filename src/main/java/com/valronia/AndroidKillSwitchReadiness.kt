/*
 * Outcomes of AndroidKillSwitchPolicy.evaluate, one per check, plus READY.
 */
package com.valronia

enum class AndroidKillSwitchReadiness {
    NOT_REQUESTED,
    SPLIT_TUNNEL_IGNORED,
    LOCKDOWN_NOT_OBSERVABLE,
    ALWAYS_ON_DISABLED,
    LOCKDOWN_DISABLED,
    READY
}
