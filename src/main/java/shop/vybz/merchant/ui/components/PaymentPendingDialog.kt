package shop.vybz.merchant.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import shop.vybz.merchant.ui.merchant.DispatchPayment
import shop.vybz.merchant.util.Format

/**
 * Only ActivityNotFoundException is caught, so other failures from startActivity reach the caller.
 * Uri.parse does not validate the string, so a malformed url surfaces here as no matching
 * activity.
 */
fun openPaymentPage(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // No app can open the link; the dialog stays up regardless.
    }
}

/**
 * Shown while a dispatch payment is in flight. Opens the checkout page
 * automatically once per transaction and offers buttons to reopen it or
 * to cancel the wait.
 */
@Composable
fun PaymentPendingDialog(
    payment: DispatchPayment,
    onCancel: () -> Unit,
    title: String = "Waiting for payment",
    feeLabel: String = "Dispatch fee",
    message: String = "Complete the MMG payment in your browser. The rider is " +
        "dispatched the moment the payment lands — this screen updates on its own.",
    footnote: String = "Nothing is dispatched until the payment completes, and " +
        "cancelling now charges you nothing.",
) {
    val context = LocalContext.current
    val transactionId = payment.transactionId

    // One auto-open per transaction. Tapping "Open payment page"
    // opens it again as often as the user likes.
    LaunchedEffect(transactionId) {
        // Keyed on transactionId, so recomposition or a new payment object with the same id does
        // not reopen the page. A new id does. A checkoutUrl that changes under the same id is not
        // auto-opened.
        openPaymentPage(context, payment.checkoutUrl)
    }

    // The dialog has no timeout of its own. It stays while the caller keeps composing it,
    // typically until onCancel or a payment status change removes it.
    AlertDialog(
        // Not cancellable by tapping outside; only the Cancel button ends the wait.
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = { openPaymentPage(context, payment.checkoutUrl) }) {
                Text("Open payment page")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text("Cancel payment")
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "$feeLabel: ${Format.money(payment.feeAmount)}",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // No progress value is passed, so the bar is indeterminate.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    footnote,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        },
    )
}
