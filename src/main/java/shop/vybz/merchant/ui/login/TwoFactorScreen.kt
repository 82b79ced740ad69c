/*
 * Draws the sign-in code step: the typed code is held locally, and Verify, Resend and both back
 * actions are handed to the caller's callbacks. Everything else on screen is read from
 * AuthUiState: busy disables Verify and Resend and adds a spinner, resendIn drives the resend
 * countdown, and the profile supplies the email shown. The screen keeps no state of its own beyond
 * the code text, so the caller must pass a new state after each callback for the buttons to
 * change.
 */
package shop.vybz.merchant.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import shop.vybz.merchant.ui.AuthUiState

/**
 * Entry of the emailed sign-in code. Back (the button or the system back) signs out, since
 * there is no login screen underneath to return to.
 */
@Composable
fun TwoFactorScreen(
    state: AuthUiState,
    onSubmit: (code: String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the typed code through configuration changes such as rotation.
    var code by rememberSaveable { mutableStateOf("") }
    // Registered while this screen is composed, so system back reaches onBack instead of the
    // default back handling.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 16.dp)) {
        TextButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            Text("Back")
        }
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Check your email", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // With no profile, or an email that is only spaces, the sentence falls back to the
            // generic wording "We sent a sign-in code to your email."
            val email = state.profile?.email?.takeIf { it.isNotBlank() } ?: "your email"
            Text("We sent a sign-in code to $email.", style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // Every edit is trimmed, so a pasted code with surrounding spaces or a trailing
            // newline is stored without them; NumberPassword asks for a digit keyboard and masks
            // the entry.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim() },
                label = { Text("Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
            // Sends the trimmed code as it stands, and stays disabled while busy so the same code
            // cannot be submitted again mid-request.
            Button(
                onClick = { onSubmit(code) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // The spinner sits beside the label rather than replacing it, and the button keeps
                // its 48dp height either way.
                if (state.busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("Verify")
            }
            Spacer(Modifier.height(8.dp))
            // The view model refuses a resend while the countdown runs; the button mirrors that.
            TextButton(onClick = onResend, enabled = !state.busy && state.resendIn <= 0) {
                // With resendIn = 30 the label reads "Resend code in 30s" and the button is
                // disabled; at 0 or below it reads "Resend code" and is enabled unless busy.
                Text(if (state.resendIn > 0) "Resend code in ${state.resendIn}s" else "Resend code")
            }
            // AuthMessages reads the same state and is placed last, below the resend button.
            AuthMessages(state)
        }
    }
}
