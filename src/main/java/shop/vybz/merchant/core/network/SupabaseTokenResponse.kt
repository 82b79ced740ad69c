/*
 * Token body returned by the sign-in and refresh calls; both tokens are required, and the other
 * fields default to null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String? = null,
    val expires_in: Long? = null,
    val expires_at: Long? = null,
)
