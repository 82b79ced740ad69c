/*
 * Immutable snapshot of the credit screen, which CreditViewModel replaces by copy on every load,
 * top-up and payment change.
 */
package shop.vybz.merchant.ui.credit

import shop.vybz.merchant.core.network.ApiCredit
import shop.vybz.merchant.ui.merchant.DispatchPayment

/**
 * A non-null payment means a top-up checkout is open, and startTopup refuses to start another
 * until it clears.
 */
data class CreditUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val credit: ApiCredit? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val payment: DispatchPayment? = null,
)
