/*
 * Request body for the refresh-token grant, holding only the refresh token.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseRefreshRequest(val refresh_token: String)
