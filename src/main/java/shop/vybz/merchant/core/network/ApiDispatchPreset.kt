/*
 * Holds one preset as read from JSON; each property has a default, so a missing id, name or
 * coordinate becomes 0, an empty string or 0.0.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiDispatchPreset(
    val id: Long = 0,
    val name: String = "",
    val drop_lat: Double = 0.0,
    val drop_lng: Double = 0.0,
    val drop_label: String? = null,
    val drop_phone: String? = null,
    val drop_address: String? = null,
    val item_description: String? = null,
    val note: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
