package shop.vybz.merchant.ui.credit

/**
 * At 3,000 ms between attempts, 100 attempts cap polling at about 300 seconds.
 */
private const val PAYMENT_POLL_ATTEMPTS = 100
private const val PAYMENT_POLL_INTERVAL_MS = 3_000L

/** Predefined top-up packages. */
val CREDIT_PACKAGES = listOf(1000L, 5000L, 10000L, 20000L)
