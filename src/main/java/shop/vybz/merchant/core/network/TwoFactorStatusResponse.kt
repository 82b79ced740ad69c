package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Two-factor status body; the generated adapter skips keys other than two_factor_enabled.
 */
@JsonClass(generateAdapter = true)
data class TwoFactorStatusResponse(
    val two_factor_enabled: Boolean = false,
)
