/*
 * Response holding an optional ApiDispatchPreset; an absent key yields null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DispatchPresetMutationResponse(val preset: ApiDispatchPreset? = null)
