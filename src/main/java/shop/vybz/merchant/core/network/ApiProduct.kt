/*
 * Holds one product record decoded from JSON by Moshi; every field has a default, so a payload
 * missing any key still decodes.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiProduct(
    val id: Long = 0L,
    val name: String? = null,
    val description: String? = null,
    val price: Long = 0L,
    val stock_count: Int = 0,
    val category: String? = null,
    val brand: String? = null,
    val product_number: String? = null,
    val image_url: String? = null,
    val status: String? = null,
    val featured: Boolean = false,
    val sale_price: Long? = null,
    val menu_section: String? = null,
    val menu_days: List<String>? = null,
    val menu_times: ApiMenuTimes? = null,
    val menu_options: ApiMenuOptions? = null,
    val half_price: Long? = null,
    val tax_included: Boolean = false,
    val zero_rated: Boolean = false,
    val created_at: String? = null,
)
