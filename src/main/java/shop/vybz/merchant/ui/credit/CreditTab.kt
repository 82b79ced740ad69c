/*
 * Draws the credit screen from one state snapshot taken from CreditViewModel: a balance card, a
 * grid of top-up buttons, status messages, and a payment dialog while a top-up link is pending. A
 * package button calls startTopup, the view model updates its ui state, and recomposition shows
 * the new busy, payment, info or error fields. The dialog sits outside the scrolling Column, so it
 * overlays the screen rather than scrolling with it. Its cancel action goes to dismissPayment. The
 * buy buttons stay disabled while payment is non-null.
 */
package shop.vybz.merchant.ui.credit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.merchant.ui.components.PaymentPendingDialog
import shop.vybz.merchant.ui.theme.VybzCharcoal
import shop.vybz.merchant.ui.theme.VybzGold
import shop.vybz.merchant.util.Format

@Composable
fun CreditTab(viewModel: CreditViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, and every
    // ui read below uses this one value, so the card, buttons and dialog always show the same
    // state.
    val ui by viewModel.ui.collectAsStateWithLifecycle()

    // Padding is applied after verticalScroll, so it sits inside the scrolled content and moves
    // with it instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Credit", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        // Credit balance card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = VybzCharcoal, contentColor = Color(0xFFECEAE4)),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Delivery credit balance", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // While loading, the spinner replaces both the balance and the rate text, not just
                // the amount.
                if (ui.loading) {
                    CircularProgressIndicator(modifier = Modifier.height(20.dp), color = MaterialTheme.colorScheme.secondary, strokeWidth = 2.dp)
                } else {
                    // A null credit after loading shows a zero balance instead of leaving the line
                    // empty.
                    Text(
                        Format.money(ui.credit?.balance ?: 0),
                        color = VybzGold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The rate falls back to 200 whenever credit is null, so a finished load with
                    // no credit still shows a per-item price.
                    Text(
                        "Dispatching a rider costs ${Format.money(ui.credit?.rate ?: 200)} per item — paid from this balance or over MMG at dispatch.",
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Buy package buttons, two per row
        Text("Buy credit", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // chunked(2) splits the packages into pairs. An odd count leaves a last row with one
        // button, which weight(1f) stretches to full width. For example, five packages give rows
        // of 2, 2 and 1.
        for (row in CREDIT_PACKAGES.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (pack in row) {
                    // Buttons are disabled while busy or while a payment link is open, so a second
                    // top-up cannot start on top of a pending one.
                    Button(
                        onClick = { viewModel.startTopup(pack) },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                        enabled = !ui.busy && ui.payment == null,
                    ) {
                        // busy swaps the label of every package button for a spinner, not only the
                        // one that was tapped.
                        if (ui.busy) CircularProgressIndicator(
                            modifier = Modifier.height(20.dp),
                            strokeWidth = 2.dp,
                        ) else Text(Format.money(pack), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Text(
            "Paying opens the MMG page — your balance updates the moment the payment lands. " +
                "Questions about credit? Contact the Vybz team.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // info and error are checked separately, so both lines can appear at once.
        ui.info?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Adds a little extra room below the last message at the end of the scroll.
        Spacer(Modifier.height(4.dp))
    }

    // Pending top-up payment dialog
    ui.payment?.let { link ->
        PaymentPendingDialog(
            payment = link,
            onCancel = viewModel::dismissPayment,
            title = "Buying credit",
            feeLabel = "Top-up amount",
            message = "Complete the MMG payment in your browser. Your credit balance updates " +
                "the moment the payment lands — this screen updates on its own.",
            footnote = "Closing this now cancels nothing server-side — if you complete the " +
                "payment later, the credit still lands.",
        )
    }
}
