package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.core.network.ApiRider

/** Pre-select the backend's suggested rider when none is chosen yet. */
internal fun preselectSuggestedRider(
    riders: List<ApiRider>,
    riderId: Long?,
    setRiderId: (Long?) -> Unit,
) {
    // Never replaces a rider already chosen.
    if (riderId != null) return
    // Sets null when no rider is marked suggested.
    setRiderId(riders.firstOrNull { it.suggested == true }?.id)
}
