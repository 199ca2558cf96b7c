/*
 * Receives Firebase Cloud Messaging tokens and messages and turns them into notifications that
 * open MainActivity. onMessageReceived first passes any data payload to handleDataMessage, which
 * picks the title, body and notification id by type and may start a background refresh or update
 * check. A notification payload is shown only when that returns false. showNotification builds
 * every notification and adds the extras that tell MainActivity to open the store or support.
 */
package com.valronia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valronia.store.AuthManager
import com.valronia.store.StoreRepository
import com.valronia.update.UpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles incoming Firebase Cloud Messaging notifications from the KING VPN server.
 *
 * Data message types:
 *   - trial_activated    → show notification + refresh subscription status
 *   - payment_received   → show notification + refresh subscription status
 *   - promo_applied      → show notification + refresh subscription status
 *   - subscription_updated → show notification + refresh
 *   - subscription_expiry → show expiry warning notification (days_left field)
 *   - update_available   → trigger update check
 *   - support_reply      → show notification + open Support
 */
class KingMessagingService : FirebaseMessagingService() {

    /**
     * Each notification category has a fixed id, so a new message of the same category replaces
     * the one already shown instead of stacking.
     */
    companion object {
        private const val TAG = "KingFCM"
        private const val CHANNEL_ID = "king_vpn_notify_v2"
        private const val NOTIF_ID_GENERIC = 1001
        private const val NOTIF_ID_EXPIRY = 1002
        private const val NOTIF_ID_SUB_UPDATE = 1003
        private const val NOTIF_ID_SUPPORT = 1004
    }

    /**
     * The token upload runs on the IO dispatcher in its own scope, so this returns at once. A
     * failed upload is only logged and is not retried here, and nothing is sent while logged out.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed: ${token.take(16)}...")
        // Send the new token to the server if logged in
        if (AuthManager.isLoggedIn(this)) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val repo = StoreRepository(this@KingMessagingService)
                    repo.updateFcmToken(token)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to send FCM token: ${e.message}")
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message from: ${message.from}")

        // Handle data payloads; a handled one posts its own notification
        if (message.data.isNotEmpty()) {
            // A handled type returns here, so a notification payload in the same message is
            // ignored. update_available, unknown types and a missing type fall through to it.
            if (handleDataMessage(message.data)) return
        }

        // Handle notification payloads (if any)
        message.notification?.let {
            val title = it.title ?: "KING VPN"
            val body = it.body ?: ""
            showNotification(title, body, NOTIF_ID_GENERIC)
        }
    }

    /** Returns true when the data message posted its own notification. */
    private fun handleDataMessage(data: Map<String, String>): Boolean {
        // The action key is only logged. Routing depends on type alone.
        val action = data["action"]
        val type = data["type"]
        Log.d(TAG, "Data message action: $action, type: $type")

        return when (type) {
            "trial_activated", "payment_received", "promo_applied", "subscription_updated" -> {
                // Refresh subscription status in background
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val repo = StoreRepository(this@KingMessagingService)
                        repo.getSubscriptionStatus()
                    } catch (_: Exception) { }
                }
                // The notification is posted at once. The status refresh launched above runs
                // independently, and its result and any error are discarded.
                val title = data["title"] ?: "KING VPN"
                val body = data["body"] ?: ""
                showNotification(title, body, NOTIF_ID_SUB_UPDATE, openStore = true)
                true
            }
            "subscription_expiry" -> {
                // A missing or non-numeric days_left becomes 0 and so reads as expiring today. For
                // example, "5" gives the sub_expiring_days title formatted with 5, and "-2" gives
                // the expired title.
                val daysLeft = data["days_left"]?.toIntOrNull() ?: 0
                val title: String
                val body: String
                if (daysLeft < 0) {
                    title = getString(R.string.sub_expired_title)
                    body = getString(R.string.sub_expired_body)
                } else if (daysLeft == 0) {
                    title = getString(R.string.sub_expiring_today)
                    body = getString(R.string.sub_expiring_body)
                } else if (daysLeft == 1) {
                    title = getString(R.string.sub_expiring_tomorrow)
                    body = getString(R.string.sub_expiring_body)
                } else {
                    title = getString(R.string.sub_expiring_days, daysLeft)
                    body = getString(R.string.sub_expiring_body)
                }
                showNotification(title, body, NOTIF_ID_EXPIRY, openStore = true)
                true
            }
            "update_available" -> {
                // The update check runs in the background and this branch returns false, so a
                // notification payload sent with it is still shown.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        UpdateManager.check(this@KingMessagingService)
                    } catch (_: Exception) { }
                }
                false
            }
            "support_reply" -> {
                val title = data["title"] ?: getString(R.string.support_tickets_title)
                val body = data["body"] ?: ""
                // A missing or non-numeric ticket_id becomes -1. showNotification adds the ticket
                // extra only for ids above zero, so support opens without a specific ticket.
                val ticketId = data["ticket_id"]?.toIntOrNull() ?: -1
                showNotification(title, body, NOTIF_ID_SUPPORT, openSupport = true, ticketId = ticketId)
                true
            }
            else -> false
        }
    }

    /**
     * openStore and openSupport only add extras for MainActivity, and ticketId is used only when
     * openSupport is true.
     */
    private fun showNotification(
        title: String,
        body: String,
        notifId: Int,
        openStore: Boolean = false,
        openSupport: Boolean = false,
        ticketId: Int = -1,
    ) {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.fcm_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.fcm_channel_desc)
            enableVibration(true)
        }
        // The channel is created on every call. For an existing id, Android updates only its name
        // and description and keeps the user's importance and vibration choices.
        manager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are finished and the
            // existing instance receives this intent through onNewIntent instead of being
            // recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (openStore) putExtra("open_store", true)
            if (openSupport) {
                putExtra("open_support", true)
                if (ticketId > 0) putExtra("support_ticket_id", ticketId)
            }
        }
        // The notification's id is its request code, so each notification keeps its own extras.
        // FLAG_IMMUTABLE meets the mutability flag Android 12 requires.
        val pendingIntent = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        manager.notify(notifId, notification)
    }
}
