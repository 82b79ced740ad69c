/*
 * Holds the list of riders, which is empty when the reply omits it.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RidersResponse(
    val riders: List<ApiRider> = emptyList(),
)
