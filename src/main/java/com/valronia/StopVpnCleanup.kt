package com.valronia

import android.app.Service

/** Removes the foreground notification, reports the final status and stops the service. */
fun stopVpnCleanup(service: VpnServiceImpl, finalError: String?) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    // Exactly one status is broadcast: error with the message, otherwise disconnected.
    finalError?.let { service.broadcastStatus("error", it) }
        ?: service.broadcastStatus("disconnected")
    service.stopSelf()
}
