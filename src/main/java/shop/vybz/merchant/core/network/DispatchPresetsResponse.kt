/*
 * Holds a list of ApiDispatchPreset; an absent presets key gives an empty list.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DispatchPresetsResponse(val presets: List<ApiDispatchPreset> = emptyList())
