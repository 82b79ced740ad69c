/*
 * Shows the vendor's deliveries screen: a header with a refresh action, optional credit, error and
 * notice lines, a button that opens the new-delivery form, and the list of active carrier jobs.
 * All data comes from the view model's ui state. Whether the form is open, and which shared link
 * it should start from, are kept as local remembered state. A shared pin link from the caller is
 * copied into that local state, opens the form, and is then reported back as consumed. A pending
 * payment is shown in its own dialog, independent of whether the form is open.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.merchant.core.network.ApiDispatchBadge
import shop.vybz.merchant.ui.components.PaymentPendingDialog
import shop.vybz.merchant.util.Format

/**
 * Deliveries tab: the vendor's active carrier jobs, the credit line and the
 * new-delivery flow. A non-null [sharedPinText] (a shared map link) opens the
 * new-delivery dialog with the pin picker on that link.
 */
@Composable
fun DeliveriesTab(
    viewModel: DeliveriesViewModel,
    sharedPinText: String? = null,
    onSharedPinConsumed: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the screen is at least started, so the tab
    // does not redraw from the state flow while it is in the background.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    var showNew by remember { mutableStateOf(false) }
    // Kept here because the caller clears sharedPinText once it is consumed, while the
    // picker still needs the link.
    var sharedLink by remember { mutableStateOf<String?>(null) }

    // The effect runs again whenever sharedPinText changes, including when the caller clears it to
    // null; the null check makes that second run do nothing.
    LaunchedEffect(sharedPinText) {
        if (sharedPinText != null) {
            // The link is copied before onSharedPinConsumed is called. The caller then clears
            // sharedPinText, and the form reads sharedLink instead, so it still gets the link.
            sharedLink = sharedPinText
            showNew = true
            onSharedPinConsumed()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Deliveries",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            RefreshDeliveriesAction(viewModel)
        }
        // The credit line appears only once credit has loaded; it shows the balance and the
        // per-item rate, both passed through Format.money.
        ui.credit?.let {
            Text(
                "Credit: ${Format.money(it.balance)} · ${Format.money(it.rate)} per item",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        ui.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        // The button always opens the form. Without a shared link, sharedLink is null, so the form
        // opens with no pin picker.
        Button(onClick = { showNew = true }, modifier = Modifier.fillMaxWidth()) {
            Text("New delivery")
        }

        val list = ui.activeDispatches
        // The branches are checked in order. A refresh that runs while jobs are already listed
        // keeps the list on screen. Only an empty list shows the spinner while loading, or "No
        // active deliveries" once loading has finished.
        when {
            // The spinner only stands in for a list that has not loaded yet.
            ui.loading && list.isEmpty() -> CircularProgressIndicator(modifier = Modifier.height(24.dp), strokeWidth = 2.dp)
            list.isEmpty() -> Text(
                "No active deliveries",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are built from each job's id, so a row's state follows its job when the
                // list changes. LazyColumn rejects duplicate keys, so ids must be unique within
                // the list.
                items(
                    list.size,
                    key = DeliveriesTabKey(list) { it.id },
                    contentType = DeliveriesTabContentType(list, DeliveriesTabNullContentType),
                ) { index ->
                    Column {
                        // The job being cancelled carries a bar above its card.
                        if (ui.busyJobId == list[index].id) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        DeliveriesTabItemContent(list, viewModel, index)
                    }
                }
            }
        }
    }

    // The form is composed after the Column, as a separate dialog window over the tab. Dismissing
    // it clears both the open flag and the shared link, so the next open starts without the link.
    if (showNew) {
        NewDeliveryDialog(
            viewModel = viewModel,
            ui = ui,
            sharedLink = sharedLink,
            onDismiss = {
                showNew = false
                sharedLink = null
            },
        )
    }

    // Outside the new-delivery dialog, which closes once the job is created.
    ui.payment?.let { PaymentPendingDialog(payment = it, onCancel = viewModel::cancelPayment) }
}

/** One active carrier job: what it carries, its status, when it left, and a cancel action. */
@Composable
internal fun CarrierJobCard(job: ApiDispatchBadge, onAction: () -> Unit) {
    // Draws one job card. The title falls back to "Delivery #" and the id when item_description is
    // null or blank.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                job.item_description?.takeIf { it.isNotBlank() } ?: "Delivery #${job.id}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Underscores in the status become spaces, so a status such as in_transit
                    // reads as "in transit".
                    Text(
                        "Status: ${job.status.replace('_', ' ')}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // dispatched_at is an ISO timestamp; its date and minutes are enough here.
                    job.dispatched_at?.let {
                        // take(16) keeps the yyyy-MM-ddTHH:mm prefix, and the T becomes a space. A
                        // string shorter than 16 characters is shown whole.
                        Text(
                            "Dispatched ${it.take(16).replace('T', ' ')}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The card does not decide what Cancel does; onAction is supplied by the caller.
                TextButton(onClick = onAction) { Text("Cancel") }
            }
        }
    }
}
