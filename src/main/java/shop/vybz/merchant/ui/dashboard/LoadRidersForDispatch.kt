package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.core.network.ApiSale

/**
 * Fetches dispatch riders for the open order sheet while the dispatch view is shown.
 *
 * Called from [androidx.compose.runtime.LaunchedEffect].
 */
internal fun loadRidersForDispatch(
    onLoadRiders: (saleId: String?) -> Unit,
    lines: List<ApiSale>,
    showDispatch: Boolean,
) {
    // Riders are only fetched while the dispatch view is open.
    if (!showDispatch) return
    // The first line's transaction id stands for the whole order; an empty list passes null.
    onLoadRiders(lines.firstOrNull()?.transaction_id)
}
