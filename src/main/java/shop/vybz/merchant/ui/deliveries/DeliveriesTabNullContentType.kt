package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiDispatchBadge

/** Default content type of the jobs list: none for any job. */
internal val DeliveriesTabNullContentType: (ApiDispatchBadge) -> Any? = { null }
