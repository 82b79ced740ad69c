package shop.vybz.merchant.core.push

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FirebasePush {
    /** True when a default FirebaseApp is available. */
    fun isAvailable(): Boolean = runCatching { FirebaseApp.getInstance() }.isSuccess

    /** The device's current FCM token, or null when Firebase is not configured/reachable. */
    suspend fun currentToken(): String? {
        // FirebaseMessaging.getInstance() throws when there is no default FirebaseApp, so that
        // case is checked first.
        if (!isAvailable()) return null
        return withContext(Dispatchers.IO) {
            // Tasks.await blocks, so it runs on IO. Any failure yields null.
            runCatching { Tasks.await(FirebaseMessaging.getInstance().token) }.getOrNull()
        }
    }
}
