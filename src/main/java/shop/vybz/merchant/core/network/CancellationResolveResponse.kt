/*
 * Holds a cancellation-resolve reply: an optional cancellation record and a message, both null by
 * default.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CancellationResolveResponse(
    val cancellation_request: ApiCancellation? = null,
    val message: String? = null,
)
