/*
 * Holds the optional status text read from a push token reply.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushTokenResponse(
    val status: String? = null,
)
