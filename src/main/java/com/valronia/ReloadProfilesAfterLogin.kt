/*
 * Ensures the device login first, then loads profiles, in that order.
 */
package com.valronia

internal suspend fun reloadProfilesAfterLogin(activity: MainActivity) {
    activity.ensureDeviceLogin()
    activity.loadProfiles()
}
