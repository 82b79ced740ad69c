package shop.vybz.merchant.core.alerts

/**
 * Snapshot of observed merchant state, used as the baseline against
 * which new poll results are diffed.
 *
 * - [bootstrapped] flips to true after the first successful poll.
 * - [highWaterSaleId] tracks the latest sale id we've seen so new
 *   orders surface as soon as the ledger advances.
 * - [notifiedLowIds] tracks which product ids are currently at or below
 *   the low-stock threshold so we only notify on the *transition* into
 *   low stock, not every poll.
 */
data class AlertsSnapshot(
    val bootstrapped: Boolean = false,
    val highWaterSaleId: Long? = null,
    val notifiedLowIds: Set<Long> = emptySet(),
)
