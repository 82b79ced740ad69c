package shop.vybz.merchant.core.push

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.network.PushTokenBody
import shop.vybz.merchant.core.network.VybzApi

/**
 * Uploads the FCM client token to the merchant backend.
 *
 * FCM is optional — see [FirebasePush.isAvailable]. [upload] never throws:
 * any failure is swallowed and reported as `false`.
 */
object PushTokenUploader {

    /** Grabs the stored or current FCM token and registers it. */
    suspend fun upload(context: Context): Boolean {
        if (!FirebasePush.isAvailable()) return false
        // The stored token wins over the current one; onNewToken saves first, so this picks up the
        // new value.
        val token = PushTokenStore.token(context) ?: FirebasePush.currentToken()
        val api = MerchantGraph.apiClient(context).api
        return upload(token, api)
    }

    /** Registers a specific token with a [VybzApi]. */
    suspend fun upload(token: String?, api: VybzApi): Boolean {
        token ?: return false
        if (token.isBlank()) return false
        return try {
            api.registerPushToken(PushTokenBody(token = token.trim()))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clears the FCM token backend-side on sign-out. Fire-and-forget with a
     * short deadline — never throws.
     * No-op when there is no stored token.
     */
    suspend fun clear(context: Context) {
        val token = PushTokenStore.token(context) ?: return
        // Waits at most 3,000 ms; on timeout, clear returns without an error.
        withTimeoutOrNull(3_000) {
            try {
                val api = MerchantGraph.apiClient(context).api
                api.clearPushToken(PushTokenBody(token = token))
                // Cleared only after the backend call returns. On an exception or timeout the
                // stored token stays, so a later clear can try again.
                PushTokenStore.clear(context)
            } catch (_: Exception) {
                // Best-effort.
            }
        }
    }
}
