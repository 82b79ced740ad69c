package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Single-product mutation response. Every field is optional and defaults to
 * null when the server leaves it out.
 */
@JsonClass(generateAdapter = true)
data class ProductMutationResponse(
    val product: ApiProduct? = null,
    val message: String? = null,
    val vendor_default_category: String? = null,
)
