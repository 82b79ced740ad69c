package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiProduct

/** One line of a dispatch's pickup order: a menu product and qty. */
data class DeliveryItem(val product: ApiProduct, val qty: Int)
