/*
 * Wraps a vendor's product list; leaving out products yields an empty list.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VendorProductsResponse(
    val products: List<ApiProduct> = emptyList(),
)
