/*
 * Feeds hand-built RemoteMessage data bundles straight into the messaging service's
 * onMessageReceived and reads the resulting notifications by id from the shadowed
 * NotificationManager. The second test sends a notification's content intent, hands the started
 * intent to a running MainActivity as a new intent, and checks that the store page opens.
 */
package com.valronia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.valronia.store.StoreFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages: each data type's notification, and its intent opening the store. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(KingMessagingService::class.java).create().get()

    /**
     * Every pair becomes a string extra in the message's data bundle, so numbers such as days_left
     * travel as text.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { for ((k, v) in data) putString(k, v) }))

    private fun title(id: Int) = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * Reads the intent saved inside the notification's PendingIntent, and throws when nothing was
     * posted at that id.
     */
    private fun intentOf(id: Int): Intent = shadowOf(nm.getNotification(id).contentIntent).savedIntent

    @Test
    fun eachDataTypePostsItsNotification() {
        // All four types post at id 1003, each replacing the previous notice, so every round reads
        // its own title.
        for (type in listOf("trial_activated", "payment_received", "promo_applied", "subscription_updated")) {
            push("type" to type, "title" to "T-$type")
            assertEquals("T-$type", title(1003))
            assertTrue(type, intentOf(1003).getBooleanExtra("open_store", false))
        }
        // Maps days_left to the expected title: -1 gives the expired title, 0 today, 1 tomorrow,
        // and 5 fills sub_expiring_days with the count 5.
        val expiry = mapOf(
            -1 to app.getString(R.string.sub_expired_title), 0 to app.getString(R.string.sub_expiring_today),
            1 to app.getString(R.string.sub_expiring_tomorrow), 5 to app.getString(R.string.sub_expiring_days, 5),
        )
        for ((days, expected) in expiry) {
            push("type" to "subscription_expiry", "days_left" to "$days")
            assertEquals(expected, title(1002))
            assertTrue(intentOf(1002).getBooleanExtra("open_store", false))
        }
        push("type" to "support_reply", "ticket_id" to "42", "body" to "Answered")
        val support = intentOf(1004)
        assertTrue(support.getBooleanExtra("open_support", false))
        // The ticket_id text "42" arrives in the intent as the int 42.
        assertEquals(42, support.getIntExtra("support_ticket_id", -1))

        push("type" to "update_available")
        // Without the gcm.n. notification fields, an update_available push posts nothing at 1001.
        // With them, as for an unknown type, the title at 1001 comes from gcm.n.title.
        assertNull(title(1001))
        push("type" to "update_available", "gcm.n.e" to "1", "gcm.n.title" to "New version", "gcm.n.body" to "1.2")
        assertEquals("New version", title(1001))
        push("type" to "mystery", "gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "there")
        assertEquals("Hello", title(1001))
    }

    @Test
    fun notificationIntentOpensTheStore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(View.GONE, activity.get().binding.viewStore.visibility)
        // Each notification keeps its own intent: a later support reply leaves the store one as it was.
        push("type" to "payment_received")
        push("type" to "support_reply", "ticket_id" to "7")
        assertEquals(7, intentOf(1004).getIntExtra("support_ticket_id", -1))
        assertFalse(intentOf(1003).hasExtra("open_support"))
        nm.getNotification(1003).contentIntent.send()
        val delivered = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, delivered.component!!.className)
        // newIntent delivers the intent to the running activity. Once the looper runs, the
        // activity is expected to show the store page and hold a StoreFragment in viewStore.
        activity.newIntent(delivered)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.get().binding.viewStore.visibility)
        assertTrue(activity.get().supportFragmentManager.findFragmentById(R.id.viewStore) is StoreFragment)
    }
}
