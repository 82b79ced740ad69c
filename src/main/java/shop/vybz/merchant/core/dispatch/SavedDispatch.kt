package shop.vybz.merchant.core.dispatch

import com.squareup.moshi.JsonClass

/**
 * A merchant-saved drop spot.
 */
@JsonClass(generateAdapter = true)
data class SavedDispatch(
    val name: String,
    val dropLat: Double,
    val dropLng: Double,
    val dropLabel: String? = null,
    val dropPhone: String? = null,
    val dropAddress: String? = null,
    val itemDescription: String = "",
    val note: String? = null,
)
