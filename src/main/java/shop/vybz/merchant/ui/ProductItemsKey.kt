/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package shop.vybz.merchant.ui

import shop.vybz.merchant.data.model.ProductItem

class ProductItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<ProductItem>
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
      key(items[index])
}
