/*
 * Request body carrying a verification purpose and code, both required strings.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyCodeRequest(
    val purpose: String,
    val code: String,
)
