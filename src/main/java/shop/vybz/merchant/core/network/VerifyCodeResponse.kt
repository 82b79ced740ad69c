/*
 * Verify-code result: a verified flag defaulting to false and an optional Profile.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyCodeResponse(
    val verified: Boolean = false,
    val user: Profile? = null,
)
