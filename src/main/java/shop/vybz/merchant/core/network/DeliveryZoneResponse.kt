/*
 * Wrapper around one optional delivery zone; a missing zone key leaves null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeliveryZoneResponse(val zone: DeliveryZoneDto? = null)
