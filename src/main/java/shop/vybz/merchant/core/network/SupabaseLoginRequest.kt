package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Body of the password grant. Both fields are required.
 */
@JsonClass(generateAdapter = true)
data class SupabaseLoginRequest(
    val email: String,
    val password: String,
)
