package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiProduct

/** Default content type of the product list: none for any product. */
internal val NewDeliveryDialogNullContentType: (ApiProduct) -> Any? = { null }
