package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiDispatchBadge

/** Maps a list index to the key of the job at that index. */
internal fun DeliveriesTabKey(
    items: List<ApiDispatchBadge>,
    key: (ApiDispatchBadge) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
