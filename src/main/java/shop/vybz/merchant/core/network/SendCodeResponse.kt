/*
 * Holds a sent flag defaulting to false and an optional ttl_minutes, null by default.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendCodeResponse(
    val sent: Boolean = false,
    val ttl_minutes: Long? = null
)
