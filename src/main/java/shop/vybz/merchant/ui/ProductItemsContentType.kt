/*
 * Turns a per-item content-type function into the index-based form by passing items[index] to it.
 */
package shop.vybz.merchant.ui

import shop.vybz.merchant.data.model.ProductItem

class ProductItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<ProductItem>
) : (Int) -> Any? {
  override fun invoke(index: Int) : Any? {
    return contentType(items[index])
  }
}
