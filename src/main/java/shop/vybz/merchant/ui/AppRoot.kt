/*
 * Picks the one screen to draw from the auth view model's current screen value, and redraws each
 * time that state emits. Login, two-factor, gate and dashboard screens send user actions back as
 * lambdas into the auth view model. The screen changes only when that model's state changes. The
 * feature view models and any shared text pass straight through to the dashboard.
 */
package shop.vybz.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.merchant.ui.credit.CreditViewModel
import shop.vybz.merchant.ui.dashboard.DashboardScreen
import shop.vybz.merchant.ui.deliveries.DeliveriesViewModel
import shop.vybz.merchant.ui.gate.GateScreen
import shop.vybz.merchant.ui.login.LoginScreen
import shop.vybz.merchant.ui.login.TwoFactorScreen
import shop.vybz.merchant.ui.merchant.AlertsViewModel
import shop.vybz.merchant.ui.merchant.OrdersViewModel
import shop.vybz.merchant.ui.merchant.ProductsViewModel

@Composable
fun AppRoot(
    authViewModel: AuthViewModel,
    productsViewModel: ProductsViewModel,
    ordersViewModel: OrdersViewModel,
    deliveriesViewModel: DeliveriesViewModel,
    creditViewModel: CreditViewModel,
    alertsViewModel: AlertsViewModel,
    sharedPinText: String? = null,
    onSharedPinConsumed: () -> Unit = {}
) {
    // Collection stops while the lifecycle is below started, so a backgrounded app does not
    // process auth state updates until it returns.
    val state by authViewModel.ui.collectAsStateWithLifecycle()

    // Keyed on Unit, so boot runs once when AppRoot enters the composition rather than on every
    // recomposition; it runs again only if AppRoot leaves and re-enters the composition.
    LaunchedEffect(Unit) { authViewModel.boot() }

    when (state.screen) {
        Screen.BOOT -> BootScreen()
        Screen.LOGIN -> LoginScreen(state = state, onSubmit = { email, pw -> authViewModel.login(email, pw) })
        // Back from code entry calls logout instead of going straight to login, so leaving
        // two-factor follows the same sign-out path as the gate and dashboard.
        Screen.TWO_FACTOR -> TwoFactorScreen(
            state = state,
            onSubmit = { authViewModel.verifyTwoFactor(it) },
            onResend = { authViewModel.resendCode() },
            onBack = { authViewModel.logout() },
        )
        // Sign-out goes through logout, which restarts from a signed-out state.
        Screen.GATE -> GateScreen(state = state, onLogout = { authViewModel.logout() })
        // Only the dashboard receives the shared text. A share that arrives before sign-in waits
        // here until the dashboard shows.
        Screen.DASHBOARD -> DashboardScreen(
            state = state,
            onLogout = { authViewModel.logout() },
            productsViewModel = productsViewModel,
            ordersViewModel = ordersViewModel,
            deliveriesViewModel = deliveriesViewModel,
            creditViewModel = creditViewModel,
            alertsViewModel = alertsViewModel,
            sharedPinText = sharedPinText,
            onSharedPinConsumed = onSharedPinConsumed,
        )
    }
}

@Composable
private fun BootScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            CircularProgressIndicator()
            // The top padding adds to the column's 16dp spacing, leaving a 24dp gap below the
            // spinner.
            Text("Vybz Market", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
