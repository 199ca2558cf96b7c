/*
 * Reacts to real-time Remote Config pushes by activating the fetched values and handing the config
 * to the activity to apply.
 */
package com.valronia

import android.util.Log
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException

/** Listens for real-time config updates and applies them to the activity. */
class RemoteConfigUpdateListener(
    private val remoteConfig: FirebaseRemoteConfig,
    private val activity: MainActivity
) : ConfigUpdateListener {
    override fun onUpdate(configUpdate: ConfigUpdate) {
        Log.d("KingRC", "Remote Config real-time update: ${configUpdate.updatedKeys}")
        // addOnCompleteListener fires on success or failure, so the activity reapplies the config
        // even if activation fails.
        remoteConfig.activate().addOnCompleteListener {
            activity.applyRemoteConfig(remoteConfig)
        }
    }
    /**
     * Errors are only logged, and no retry happens here.
     */
    override fun onError(error: FirebaseRemoteConfigException) {
        Log.w("KingRC", "Config update listener error", error)
    }
}
