package shop.vybz.merchant.core.session

/** Minimal token tuple persisted by [TokenStore]. */
data class StoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val twoFactorPassed: Boolean = false,
)
