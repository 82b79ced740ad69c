/*
 * Holds the signed-in tokens with optional expiry and profile; two-factor defaults to not passed.
 */
package shop.vybz.merchant.core.session

import shop.vybz.merchant.core.network.Profile

data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val profile: Profile? = null,
    val twoFactorPassed: Boolean = false,
)
