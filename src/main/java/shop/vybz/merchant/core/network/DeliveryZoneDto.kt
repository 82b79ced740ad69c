/*
 * Delivery zone record read from JSON; every field has a default, so any key may be absent.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeliveryZoneDto(
    val name: String? = null,
    val polygon: List<List<Double>> = emptyList(),
    val area_sq_miles: Double? = null,
    val updated_at: String? = null,
)
