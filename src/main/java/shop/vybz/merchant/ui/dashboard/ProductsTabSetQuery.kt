package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.ui.merchant.ProductsViewModel

// Passes the search text on to the view model.
internal class ProductsTabSetQuery(private val viewModel: ProductsViewModel) : (String) -> Unit {
    /**
     * Forwards the text unchanged, with no trimming or filtering here.
     */
    override fun invoke(value: String) = viewModel.setQuery(value)
}
