/*
 * Adds a product to the delivery's picked items and clears the search.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.runtime.MutableState

import shop.vybz.merchant.core.network.ApiProduct

internal fun AddProductAction(
    p: ApiProduct,
    items: MutableState<List<DeliveryItem>>,
    query: MutableState<String>,
) {
    // A product picked twice gets a second entry at qty 1, not a higher qty.
    items.value = items.value + DeliveryItem(product = p, qty = 1)
    query.value = ""
}
