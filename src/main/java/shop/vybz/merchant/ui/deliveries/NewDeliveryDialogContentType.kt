package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiProduct

/** Maps a list index to the content type of the product at that index. */
internal fun NewDeliveryDialogContentType(
    items: List<ApiProduct>,
    contentType: (ApiProduct) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
