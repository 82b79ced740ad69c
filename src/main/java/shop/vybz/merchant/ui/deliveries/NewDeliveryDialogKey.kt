package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiProduct

/** Maps a list index to the key of the product at that index. */
internal fun NewDeliveryDialogKey(
    items: List<ApiProduct>,
    key: (ApiProduct) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
