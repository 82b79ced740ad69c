/*
 * Draws one lazy-list row by looking up the product at the given index. It passes that product to
 * ProductCard together with three callback objects bound to the view model.
 */
package shop.vybz.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.ui.components.ProductCard

class ProductItemContent(
  private val items: List<ProductItem>,
  private val viewModel: ProductViewModel
) {
  @Composable operator fun LazyItemScope.invoke(index: Int) {
      // The index must be inside items, or this throws.
      val item = items[index]
      // The remember keys are the view model and the item, so all three callbacks stay the same
      // objects across recompositions until either key changes.
      val onSelect = remember(viewModel, item) { SelectProductAction(viewModel, item) }
      val onIncrement = remember(viewModel, item) { IncrementStockAction(viewModel, item) }
      val onDecrement = remember(viewModel, item) { DecrementStockAction(viewModel, item) }
      ProductCard(item, onSelect, onIncrement, onDecrement)
  }
}
