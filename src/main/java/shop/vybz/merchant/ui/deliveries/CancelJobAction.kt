/*
 * Shows a carrier job card whose action asks the view model to cancel that job by its id.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.runtime.Composable

import shop.vybz.merchant.core.network.ApiDispatchBadge

@Composable
private fun CancelJobAction(viewModel: DeliveriesViewModel, job: ApiDispatchBadge) {
    CarrierJobCard(job = job, onAction = { viewModel.cancelJob(job.id) })
}
