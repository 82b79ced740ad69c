/*
 * Holds one cancellation record under JSON's snake_case field names; id is the only non-null field
 * and defaults to 0, all others to null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCancellation(
    val id: Long = 0,
    val sale_id: Long? = null,
    val status: String? = null,
    val reason: String? = null,
    val vendor_note: String? = null,
    val product_name: String? = null,
    val customer_name: String? = null,
    val created_at: String? = null,
    val resolved_at: String? = null
)
