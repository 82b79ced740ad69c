/*
 * Renders one order card for a group of sale lines, marks it busy when any line's id equals the
 * orders state's busySaleId, and wires a dispatch tap that opens those lines in the detail sheet.
 */
package shop.vybz.merchant.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import shop.vybz.merchant.core.network.ApiSale

/** One order card row in the orders [LazyColumn]. */
@Composable
internal fun LazyItemScope.OrderListItem(
    items: List<List<ApiSale>>,
    index: Int,
    activeDispatchTxs: Set<String>,
    ordersState: State<OrdersTabState>,
    detailOrder: MutableState<List<ApiSale>?>,
    openInDispatch: MutableState<Boolean>,
) {
    val lines = items[index]
    val busy = lines.any { ordersState.value.busySaleId == it.id }
    val needsDispatch = lines.needsDispatch(activeDispatchTxs)
    // Remembered per lines and activeDispatchTxs, so the card gets a new callback only when either
    // of them changes.
    val onDispatch = remember(lines, activeDispatchTxs) {
        {
            detailOrder.value = lines
            openInDispatch.value = lines.needsDispatch(activeDispatchTxs)
        }
    }
    OrderCard(
        lines = lines,
        busy = busy,
        needsDispatch = needsDispatch,
        onDispatch = onDispatch,
    )
}
