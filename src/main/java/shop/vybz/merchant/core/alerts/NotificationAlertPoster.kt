/*
 * Turns alert events and server pushes into one Android notification that opens the app when
 * tapped. post(events) groups the events by kind, builds a count title and one text line per
 * event, then hands them to the private post. That method repeats the permission check, makes sure
 * the channel exists and posts under a fixed id. postPush uses the same path without the grouping
 * step.
 */
package shop.vybz.merchant.core.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import shop.vybz.merchant.MainActivity
import shop.vybz.merchant.R
import shop.vybz.merchant.util.Format

/**
 * Posts real Android notifications for new-order and low-stock alerts.
 * All notifications share one channel ("merchant_alerts" — "Order & stock alerts").
 */
class NotificationAlertPoster(private val context: Context) : AlertPoster {

    /**
     * Nothing is posted if the list is empty, app notifications are turned off, or
     * POST_NOTIFICATIONS is not granted.
     */
    override fun post(events: List<AlertEvent>) {
        if (events.isEmpty()) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val newOrders = events.filterIsInstance<AlertEvent.NewOrders>()
        val lowStock = events.filterIsInstance<AlertEvent.LowStock>()

        // One summary title, then one line per event.
        val title = buildString {
            if (newOrders.isNotEmpty()) {
                // For example, two orders and one low-stock event give the title "2 new orders ·
                // stock alert".
                append(if (newOrders.size == 1) "New order" else "${newOrders.size} new orders")
            }
            if (newOrders.isNotEmpty() && lowStock.isNotEmpty()) append(" · ")
            if (lowStock.isNotEmpty()) {
                append(if (lowStock.size == 1) "stock alert" else "${lowStock.size} stock alerts")
            }
        }
        val lines = buildList {
            // Only the last six characters of the transaction id are shown after the ellipsis.
            newOrders.forEach { add("Order …${it.transactionId.takeLast(6)} — ${it.itemCount} item(s), ${Format.money(it.total)}") }
            // A stock of zero or below is reported as out of stock, otherwise the remaining count
            // is shown.
            lowStock.forEach { add(if (it.stock <= 0) "Out of stock: ${it.productName}" else "Low stock: ${it.productName} (${it.stock} left)") }
        }
        // The expanded view shows all lines, while the collapsed view shows only the first line,
        // which is a new-order line whenever there are any.
        post(title, lines.joinToString("\n"), lines.first())
    }

    /**
     * Post a notification for a server push, through the same
     * channel, tap-to-open, and POST_NOTIFICATIONS gating as [post].
     */
    fun postPush(title: String, text: String) = post(title, text, text)

    /**
     * The permission is checked here as well because postPush reaches this method without the
     * checks in post(events).
     */
    private fun post(title: String, bigText: String, firstLine: String) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel(context)

        // Tapping a notification opens the app rather than a deep screen.
        val openApp = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every post reuses the same PendingIntent.
        val pending = PendingIntent.getActivity(
            context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setContentText(firstLine)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // Because the notification id is fixed, each post replaces the previous alert instead of
        // stacking; a SecurityException from notify is ignored so a posting failure never reaches
        // the caller.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        /** Id of the alerts notification channel. */
        const val CHANNEL_ID = "merchant_alerts"
        /**
         * Shared by every notification this class posts.
         */
        private const val NOTIFICATION_ID = 4001

        /** Creates the alerts channel; safe to call every time before posting. */
        fun ensureChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Order & stock alerts",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "New orders and low-stock alerts for your merchant account"
            }
            // Creating a channel whose id already exists does not add a second channel.
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }
    }
}
