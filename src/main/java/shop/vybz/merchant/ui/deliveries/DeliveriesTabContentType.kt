package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiDispatchBadge

/** Maps a list index to the content type of the job at that index. */
internal fun DeliveriesTabContentType(
    items: List<ApiDispatchBadge>,
    contentType: (ApiDispatchBadge) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
