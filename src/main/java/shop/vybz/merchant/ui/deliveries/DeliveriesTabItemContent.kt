package shop.vybz.merchant.ui.deliveries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import shop.vybz.merchant.core.network.ApiDispatchBadge

/** Shows the job at [index] with an action that cancels it. */
@Composable
internal fun LazyItemScope.DeliveriesTabItemContent(
    items: List<ApiDispatchBadge>,
    viewModel: DeliveriesViewModel,
    index: Int,
) {
    // Throws if index is outside items, so the index must come from this list.
    val job = items[index]
    CarrierJobCard(job = job, onAction = { viewModel.cancelJob(job.id) })
}
