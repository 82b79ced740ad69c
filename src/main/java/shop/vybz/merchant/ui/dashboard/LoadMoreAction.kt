package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.ui.merchant.OrdersViewModel

/** Load-more callback for the orders list. */
internal class LoadMoreAction(
    private val viewModel: OrdersViewModel,
) : () -> Unit {
    /**
     * Each call loads another page; repeated calls are not filtered here.
     */
    override fun invoke() {
        viewModel.loadMore()
    }
}
