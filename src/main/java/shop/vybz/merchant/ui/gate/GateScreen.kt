/*
 * Renders a full-screen, centered explanation for a signed-in user whose gate blocks the app,
 * built from the gate and profile in the given AuthUiState. GateScreen asks copyFor for a
 * GateCopy, then lays out its icon, title and message above a single sign-out button. No state is
 * kept here. The text follows whatever state is passed in on each recomposition, and the button
 * only forwards clicks to onLogout.
 */
package shop.vybz.merchant.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.NoAccounts
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import shop.vybz.merchant.core.auth.Gate
import shop.vybz.merchant.ui.AuthUiState

/**
 * Shown to a signed-in user whose [Gate] blocks the app. Each state explains why; the only
 * action is to sign out.
 */
@Composable
fun GateScreen(state: AuthUiState, onLogout: () -> Unit) {
    // Recomputed on every recomposition with no remember. This is cheap because copyFor only
    // builds strings.
    val copy = copyFor(state.gate, state)
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A null content description marks the icon as decorative, so screen readers rely on the
        // title text instead.
        Icon(copy.icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text(copy.title, style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(copy.message, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        // Sign-out is the only way off this screen, so onLogout must move the app away from this
        // state.
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("Sign out")
        }
    }
}

/**
 * Chooses copy by gate. A null gate, or any gate other than the three named ones, falls to the
 * else branch, which shows the profile status or "unknown" when there is no profile.
 */
private fun copyFor(gate: Gate?, state: AuthUiState): GateCopy {
    // With no profile, the role text reads "customer". A profile role of "staff" would give
    // "signed in as a staff".
    val role = state.profile?.role ?: "customer"
    // With no profile, the message says it will email "your email" instead of an actual address.
    val email = state.profile?.email ?: "your email"
    return when (gate) {
        Gate.NotAVendor -> GateCopy(
            Icons.Rounded.Storefront,
            "Not a merchant account",
            "This account is signed in as a $role. The merchant app is for vendor accounts — " +
                "customers can shop at harborline.example.",
        )
        Gate.AccountPending -> GateCopy(
            Icons.Rounded.HourglassTop,
            "Awaiting approval",
            "Your merchant account is under review. We'll email $email once it's approved — " +
                "then sign in here again.",
        )
        Gate.AccountSuspended -> GateCopy(
            Icons.Rounded.NoAccounts,
            "Account suspended",
            "This merchant account has been suspended. Contact Harborline support for help.",
        )
        else -> GateCopy(
            Icons.Rounded.ErrorOutline,
            "Account not active",
            "This account isn't active right now (status: ${state.profile?.status ?: "unknown"}). " +
                "Contact support for help.",
        )
    }
}
