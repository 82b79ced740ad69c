/*
 * Holds a merchant account profile read from JSON; every field has a default, so partial payloads
 * still build, and three text fields may be null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Profile(
    val id: Long = 0,
    val email: String = "",
    val name: String? = null,
    val role: String = "",
    val status: String = "",
    val business_name: String? = null,
    val vendor_type: String = "shop",
    val window_shopper_mode: Boolean = false,
    val two_factor_enabled: Boolean = false,
    val whatsapp_number: String? = null,
    val offers_pickup: Boolean = false,
    val offers_delivery: Boolean = false
)
