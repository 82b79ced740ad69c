/*
 * Carries a push token to send, with platform defaulting to android.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushTokenBody(
    val token: String,
    val platform: String = "android"
)
