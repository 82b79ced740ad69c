/*
 * Wraps the sale returned by a sale update, or null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaleUpdateResponse(
    val sale: ApiSale? = null,
)
