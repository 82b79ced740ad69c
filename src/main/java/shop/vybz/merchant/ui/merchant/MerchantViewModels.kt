/*
 * Shared constants: 100 attempts spaced 3,000 ms apart span 300 seconds.
 */
package shop.vybz.merchant.ui.merchant

internal const val PAYMENT_POLL_ATTEMPTS = 100
internal const val PAYMENT_POLL_INTERVAL_MS = 3_000L
