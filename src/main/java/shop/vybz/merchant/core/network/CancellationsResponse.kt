/*
 * Holds a cancellation list and a total count, which default to empty and zero.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CancellationsResponse(
    val cancellation_requests: List<ApiCancellation> = emptyList(),
    val total: Long = 0,
)
