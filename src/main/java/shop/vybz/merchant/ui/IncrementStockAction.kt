/*
 * Callable object that calls incrementStock on the view model for one bound product.
 */
package shop.vybz.merchant.ui

import shop.vybz.merchant.data.model.ProductItem

class IncrementStockAction(
  private val viewModel: ProductViewModel,
  private val product: ProductItem
) : () -> Unit {
  override fun invoke() {
      viewModel.incrementStock(product)
  }
}
