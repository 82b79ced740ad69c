/*
 * Holds one required purpose string with no default, so the JSON must supply it.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendCodeRequest(
    val purpose: String
)
