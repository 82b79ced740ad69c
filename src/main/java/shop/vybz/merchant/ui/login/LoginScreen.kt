/*
 * Shows the email and password sign-in form and hands both values to onSubmit when the button is
 * tapped. The two fields are held in rememberSaveable state, so typed text survives rotation.
 * AuthUiState drives the rest: busy disables the button and adds a spinner, while error and notice
 * appear as lines under the button. Those lines come from AuthMessages, which the code screen also
 * uses.
 */
package shop.vybz.merchant.ui.login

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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import shop.vybz.merchant.ui.AuthUiState

/**
 * Email and password sign-in. Blank fields are still submitted: the server's refusal is shown
 * through [AuthUiState.error] like any other failure.
 */
@Composable
fun LoginScreen(state: AuthUiState, onSubmit: (email: String, password: String) -> Unit) {
    // rememberSaveable keeps both fields across configuration changes such as rotation, so the
    // user does not have to retype them.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Vybz Merchant", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Sign in to your shop", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
        // The values go to onSubmit exactly as typed, with no trimming, so spaces around the email
        // are sent as well.
        Button(
            onClick = { onSubmit(email, password) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            // The spinner is placed before the label, and the "Sign in" text stays visible next to
            // it.
            if (state.busy) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Sign in")
        }
        AuthMessages(state)
    }
}

/** The error and notice lines shared by the sign-in and code screens. */
@Composable
internal fun AuthMessages(state: AuthUiState) {
    // Each message brings its own 16dp spacer. With neither message present nothing is added, and
    // with both present they stack with a gap above each.
    state.error?.let {
        Spacer(Modifier.height(16.dp))
        Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
    }
    state.notice?.let {
        Spacer(Modifier.height(16.dp))
        Text(it, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
    }
}
