/*
 * Forwards the chosen day value unchanged to the view model's setDay.
 */
package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.ui.merchant.ProductsViewModel

internal class ProductsTabSetDay(private val viewModel: ProductsViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setDay(value)
}
