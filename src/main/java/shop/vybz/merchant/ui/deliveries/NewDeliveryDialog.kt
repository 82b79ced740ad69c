/*
 * Builds and submits a new carrier delivery in a full-screen dialog. The whole form lives in
 * remembered local state. The item list and the search query are held as state objects so the
 * picker row content can update them directly. Products are requested once when the dialog first
 * composes and are filtered by the query and, for daily vendors, by today's menu key. Dispatch
 * checks for a description, a pin and a rider, in that order, then calls createJob and closes only
 * when the callback reports no error. Picking a pin on the map sets the pin and drops the shared
 * link.
 */
package shop.vybz.merchant.ui.deliveries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import shop.vybz.merchant.core.delivery.RiderSuggestion
import shop.vybz.merchant.core.dispatch.SavedDispatch
import shop.vybz.merchant.ui.dashboard.PinPickerDialog
import shop.vybz.merchant.util.MenuWindow

/**
 * Full-screen form for a new carrier delivery: items picked from the menu plus
 * an extra note, the drop-off (a saved preset or a map pin), the rider and the
 * payment method. [sharedLink], when set, opens the pin picker on that link.
 */
@Composable
internal fun NewDeliveryDialog(
    viewModel: DeliveriesViewModel,
    ui: DeliveriesUiState,
    sharedLink: String?,
    onDismiss: () -> Unit,
) {
    // items and query are kept as MutableState objects rather than delegated properties, because
    // NewDeliveryDialogItemContent receives them and writes to them.
    val items = remember { mutableStateOf(listOf<DeliveryItem>()) }
    val query = remember { mutableStateOf("") }
    var extra by remember { mutableStateOf("") }
    // The pin is a latitude to longitude pair. It is null until a preset is tapped or the picker
    // returns a point, and both Save as preset and Dispatch need it.
    var pin by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var label by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // riderId stays null until a rider row is tapped; Dispatch refuses to send without it.
    var riderId by remember { mutableStateOf<Long?>(null) }
    // Only the values "credit" and "mmg" are ever set, by the two payment rows, and the chosen
    // value is passed to createJob unchanged.
    var payment by remember { mutableStateOf("credit") }
    var presetName by remember { mutableStateOf("") }
    // error is set only by the Dispatch click, either from a failed check or from a createJob
    // failure, and is reset to null when all checks pass.
    var error by remember { mutableStateOf<String?>(null) }
    // A new shared link re-opens the picker on it; the link is dropped once a pin is
    // picked so a later "Pick on map" starts from that pin instead.
    var link by remember(sharedLink) { mutableStateOf(sharedLink) }
    var showPicker by remember(sharedLink) { mutableStateOf(sharedLink != null) }

    // LaunchedEffect(Unit) runs once each time the dialog enters composition, so every opening of
    // the form requests products again.
    LaunchedEffect(Unit) { viewModel.loadProducts() }

    // The key is remembered with no inputs, so it is computed once per opening of the dialog. It
    // is null for vendors who are not daily vendors.
    val todayKey = remember { if (viewModel.isDailyVendor()) MenuWindow.todayMenuKey() else null }
    // The filter reruns only when the product list, the query text or todayKey changes, not on
    // every keystroke in other fields.
    val matches = remember(ui.products, query.value, todayKey) {
        filterProductsForPicker(ui.products, query.value, todayKey = todayKey)
    }
    // The description is rebuilt on every recomposition from the picked items and the extra note.
    // A null result is what makes Dispatch fail with "Add at least one item or a note".
    val description = composeItemDescription(items.value, extra)

    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the Surface can
    // fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("New delivery", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // weight(1f) gives the scrolling form all the height left over after the title and
                // the bottom button row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // ── Items ────────────────────────────────────────────────
                    SectionTitle("Items")
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = { Text("Search products") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The spinner shows only while the first load is still empty; a reload over an
                    // existing product list shows no spinner.
                    if (ui.productsLoading && ui.products.isEmpty()) {
                        CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.dp)
                    }
                    // A bounded height lets the lazy picker sit inside this scrolling column.
                    LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                        // Rows are keyed by product id, so each row keeps its state as the filter
                        // changes. Duplicate ids would be rejected by LazyColumn.
                        items(
                            matches.size,
                            key = NewDeliveryDialogKey(matches) { it.id },
                            contentType = NewDeliveryDialogContentType(matches, NewDeliveryDialogNullContentType),
                        ) { index ->
                            NewDeliveryDialogItemContent(matches, todayKey, items, query, index)
                        }
                    }
                    // Each picked item is edited by its index i in the list, so every button
                    // replaces or drops only that position.
                    items.value.forEachIndexed { i, item ->
                        val name = item.product.name.orEmpty()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.qty} × $name", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            // The minus button is disabled at a quantity of 1. For example, 3 goes
                            // to 2, then 1, and then stops; removing the item is left to the close
                            // button.
                            IconButton(
                                onClick = { items.value = items.value.toMutableList().also { it[i] = item.copy(qty = item.qty - 1) } },
                                enabled = item.qty > 1,
                            ) { Icon(Icons.Filled.Remove, contentDescription = "Less $name") }
                            IconButton(
                                onClick = { items.value = items.value.toMutableList().also { it[i] = item.copy(qty = item.qty + 1) } },
                            ) { Icon(Icons.Filled.Add, contentDescription = "More $name") }
                            // filterIndexed drops only position i; if the same product was added
                            // again elsewhere in the list, that entry stays.
                            IconButton(
                                onClick = { items.value = items.value.filterIndexed { j, _ -> j != i } },
                            ) { Icon(Icons.Filled.Close, contentDescription = "Remove $name") }
                        }
                    }
                    // The note is folded into the description sent to the rider, and it is also
                    // stored as the preset's note when a preset is saved.
                    OutlinedTextField(
                        value = extra,
                        onValueChange = { extra = it },
                        label = { Text("Extra note for the rider") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // This preview is the same value that createJob receives as itemDescription.
                    description?.let {
                        Text("Rider sees: $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }

                    HorizontalDivider()
                    // ── Drop-off ─────────────────────────────────────────────
                    SectionTitle("Drop-off")
                    // Tapping a preset overwrites the pin and all three drop fields. Missing
                    // values become empty text, so old typed values never survive. Items and the
                    // note are left as they are.
                    ui.presets.forEach { preset ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable {
                                        pin = preset.drop_lat to preset.drop_lng
                                        label = preset.drop_label.orEmpty()
                                        phone = preset.drop_phone.orEmpty()
                                        address = preset.drop_address.orEmpty()
                                    }
                                    .padding(vertical = 6.dp),
                            ) {
                                Text(preset.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                // The subtitle joins the non-blank label and address with " · ".
                                // If both are null or blank, no subtitle is drawn.
                                listOfNotNull(preset.drop_label, preset.drop_address).filter { it.isNotBlank() }
                                    .takeIf { it.isNotEmpty() }
                                    ?.let { Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall) }
                            }
                            // Deleting goes straight to the view model; the row stays until
                            // ui.presets changes.
                            IconButton(onClick = { viewModel.deletePreset(preset.id) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Delete preset ${preset.name}")
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Locale.US keeps the decimal point as "." whatever the device locale.
                        // With five decimals, a pin of 1.5, -2.25 shows as "Pin: 1.50000,
                        // -2.25000".
                        Text(
                            pin?.let { (lat, lng) -> String.format(Locale.US, "Pin: %.5f, %.5f", lat, lng) } ?: "No pin yet",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The picker opens on the current pin and any shared link that is still
                        // held.
                        OutlinedButton(onClick = { showPicker = true }) { Text("Pick on map") }
                    }
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        label = { Text("Drop label") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("Drop phone") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        label = { Text("Drop address") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The save action sends the trimmed preset name and turns blank drop
                        // fields into null. A null description is stored as empty text. The name
                        // field is cleared right after the call, whatever the outcome.
                        OutlinedTextField(
                            value = presetName,
                            onValueChange = { presetName = it },
                            label = { Text("Preset name") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // A preset is a drop spot, so it can only be saved once there is a pin.
                        OutlinedButton(
                            onClick = {
                                val (lat, lng) = pin ?: return@OutlinedButton
                                viewModel.savePreset(
                                    SavedDispatch(
                                        name = presetName.trim(),
                                        dropLat = lat,
                                        dropLng = lng,
                                        dropLabel = label.trim().ifBlank { null },
                                        dropPhone = phone.trim().ifBlank { null },
                                        dropAddress = address.trim().ifBlank { null },
                                        itemDescription = description ?: "",
                                        note = extra.trim().ifBlank { null },
                                    ),
                                )
                                presetName = ""
                            },
                            enabled = pin != null && presetName.isNotBlank(),
                        ) { Text("Save as preset") }
                    }

                    HorizontalDivider()
                    // ── Rider ────────────────────────────────────────────────
                    SectionTitle("Rider")
                    // With no riders, Dispatch fails with "Choose a rider" unless a rider was
                    // chosen before the list emptied.
                    if (ui.riders.isEmpty()) {
                        Text("No riders available right now", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Selection compares ids, so the chosen rider stays marked when the list is
                    // reloaded with the same id.
                    ui.riders.forEach { rider ->
                        ChoiceRow(selected = riderId == rider.id, onClick = { riderId = rider.id }) {
                            Column {
                                Text(rider.name, style = MaterialTheme.typography.bodyMedium)
                                // The hint line is drawn only when RiderSuggestion.label returns
                                // text for the rider's active job count and distance.
                                RiderSuggestion.label(rider.active_jobs, rider.distance_miles)?.let {
                                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }

                    HorizontalDivider()
                    // ── Payment ──────────────────────────────────────────────
                    SectionTitle("Payment")
                    // The payment rows are mutually exclusive because each one compares the same
                    // payment value.
                    ChoiceRow(selected = payment == "credit", onClick = { payment = "credit" }) {
                        Text("Pay from credit", style = MaterialTheme.typography.bodyMedium)
                    }
                    ChoiceRow(selected = payment == "mmg", onClick = { payment = "mmg" }) {
                        Text("Pay over MMG", style = MaterialTheme.typography.bodyMedium)
                    }
                }

                // Kept below the scrolling form so the error and the buttons are always in view.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // This row sits outside the scrolling column, beside the error line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // pin and riderId are copied into locals because delegated properties cannot
                    // be smart-cast. The later null check then lets them be used as non-null
                    // values. Only the first missing piece is reported: with no items and no pin,
                    // the message is "Add at least one item or a note".
                    Button(
                        onClick = {
                            val drop = pin
                            val rider = riderId
                            error = when {
                                description == null -> "Add at least one item or a note"
                                drop == null -> "Drop a pin for the delivery"
                                rider == null -> "Choose a rider"
                                else -> null
                            }
                            if (description == null || drop == null || rider == null) return@Button
                            viewModel.createJob(
                                dropLat = drop.first,
                                dropLng = drop.second,
                                dropLabel = label.trim().ifBlank { null },
                                dropPhone = phone.trim().ifBlank { null },
                                dropAddress = address.trim().ifBlank { null },
                                itemDescription = description,
                                riderId = rider,
                                // The extra note is already part of the description.
                                note = null,
                                itemCount = carrierItemCount(items.value),
                                paymentMethod = payment,
                            ) { err -> if (err == null) onDismiss() else error = err }
                        },
                        enabled = !ui.creating,
                    ) {
                        // While ui.creating is true, the button is disabled and shows a spinner,
                        // so a second tap cannot start another createJob.
                        if (ui.creating) CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.dp)
                        else Text("Dispatch")
                    }
                }
            }

            // The picker is drawn inside the dialog's Surface, over the form. Cancelling it leaves
            // the pin and the link as they were.
            if (showPicker) {
                PinPickerDialog(
                    initialPin = pin,
                    initialLink = link,
                    boundary = ui.deliveryZones,
                    onDismiss = { showPicker = false },
                    onPicked = { lat, lng ->
                        pin = lat to lng
                        link = null
                        showPicker = false
                    },
                )
            }
        }
    }
}

/**
 * Shared heading style for the Items, Drop-off, Rider and Payment sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

/** A radio choice whose whole row is the tap target. */
@Composable
private fun ChoiceRow(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // selectable on the whole row both handles the tap and reports the row as a selected or
    // unselected choice to accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves the radio button without a tap handler of its own, so the row is
        // the only tap target and a tap is never handled twice.
        RadioButton(selected = selected, onClick = null)
        content()
    }
}
