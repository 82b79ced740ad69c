/*
 * Produces the list row at one index by reading busy and day values from the shared tab state on
 * each run, then passing them, the product and four remembered callbacks to ProductCard.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.ui.merchant.ProductsViewModel

// Renders one product row of the list; the edit, stock and delete
// callbacks store the product in the matching dialog state.
internal class ProductsTabItemContent(
    private val items: List<ApiProduct>,
    private val isDaily: Boolean,
    private val isRestaurant: Boolean,
    private val viewModel: ProductsViewModel,
    private val state: State<ProductsTabState>,
    private val editProduct: MutableState<ApiProduct?>,
    private val stockEditFor: MutableState<ApiProduct?>,
    private val deleteFor: MutableState<ApiProduct?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must take indices from this same list.
        val product = items[index]
        val busyId = productsTabState(state).busyProductId
        // A null busy id means no row is busy, and a product with a null id is never busy.
        val isBusy = busyId != null && busyId == product.id
        val dayKey = productsTabState(state).dayKey
        // Keyed on product, so the lambda is rebuilt only when this row's product changes.
        val onEdit = remember(product) { { setEditProduct(editProduct, product) } }
        val onStockEdit = remember(product) { { setStockEditFor(stockEditFor, product) } }
        val onDelete = remember(product) { { setDeleteFor(deleteFor, product) } }
        // Also keyed on viewModel, since the lambda calls into it.
        val onToggleMenuDay =
            remember(viewModel, product) { { viewModel.toggleMenuDay(product) } }
        ProductCard(
            p = product,
            isBusy = isBusy,
            dayKey = dayKey,
            onEdit = onEdit,
            onStockEdit = onStockEdit,
            onDelete = onDelete,
            isDaily = isDaily,
            isRestaurant = isRestaurant,
            onToggleMenuDay = onToggleMenuDay,
        )
    }
}
