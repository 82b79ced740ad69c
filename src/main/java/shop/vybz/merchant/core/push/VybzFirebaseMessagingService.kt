/*
 * Handles Firebase callbacks for the merchant app. A refreshed token is saved and then uploaded on
 * a background coroutine, while data messages become local notifications through
 * NotificationAlertPoster.
 */
package shop.vybz.merchant.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import shop.vybz.merchant.core.alerts.NotificationAlertPoster

/**
 * Firebase push entry point for the merchant app.
 */
class VybzFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later token refreshes
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Persist, then re-register (PushTokenUploader reads the stored
        // token). Runs off the main thread.
        scope.launch {
            PushTokenStore.save(applicationContext, token)
            // The Boolean result is ignored, so a failed registration is not retried from this
            // callback.
            PushTokenUploader.upload(applicationContext)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Show the notification ourselves from the DATA payload.
        val alerts = NotificationAlertPoster(applicationContext)
        // A missing or unknown type posts nothing.
        when (message.data["type"]) {
            "new_order" -> alerts.postPush(
                title = "New order",
                text = "New order received — open Vybz Merchant to accept",
            )
            "job_update" -> {
                // An absent or unlisted status falls back to the generic text; for example,
                // "cancelled" shows "Delivery update — open Vybz Merchant".
                val text = JOB_TEXT[message.data["status"]]
                    ?: "Delivery update — open Vybz Merchant"
                alerts.postPush(title = "Delivery update", text = text)
            }
        }
    }

    private companion object {
        val JOB_TEXT = mapOf(
            "accepted" to "Your rider accepted the pickup",
            "picked_up" to "Your rider has your order — in transit",
            "delivered" to "Your order was delivered",
            "failed" to "The delivery failed — re-dispatch from the app",
        )
    }
}
