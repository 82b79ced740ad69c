/*
 * Holds one sale record decoded from JSON by Moshi, with its amounts as Long values and delivery
 * details nested in ApiShipping.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Keys absent from the JSON take the defaults below, so a missing quantity reads as 1 and missing
 * totals as 0.
 */
@JsonClass(generateAdapter = true)
data class ApiSale(
    val id: Long = 0,
    val transaction_id: String = "",
    val product_id: Long? = null,
    val delivery_status: String? = null,
    val tracking_number: String? = null,
    val amount: Long = 0,
    val quantity: Int = 1,
    val product_name: String? = null,
    val category: String? = null,
    val fulfillment_method: String? = null,
    val option_values: Map<String, String>? = null,
    val unit_price: Long? = null,
    val subtotal: Long = 0,
    val tax_amount: Long = 0,
    val delivery_fee: Long = 0,
    val total: Long = 0,
    val status: String? = null,
    val created_at: String? = null,
    val shipping: ApiShipping? = null,
    val zero_rated: Boolean = false,
    val share_live_location: Boolean = false
)
