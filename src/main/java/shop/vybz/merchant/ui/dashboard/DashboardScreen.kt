/*
 * Builds the signed-in screen: a top bar, a bottom bar of six tabs and the selected tab's content,
 * or the full inventory list in place of the bar and tabs while it is open. The tab index and
 * inventory visibility survive configuration changes. The first composition refreshes products,
 * orders, deliveries and credit and starts alerts. Shared pin text switches to the Deliveries tab,
 * and the Alerts badge and banner come from AlertsViewModel's state. Selecting Credit or Overview
 * reloads data that actions on other tabs may have changed.
 */
package shop.vybz.merchant.ui.dashboard

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Inventory
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date
import shop.vybz.merchant.ui.AuthUiState
import shop.vybz.merchant.ui.ProductListScreen
import shop.vybz.merchant.ui.ProductViewModel
import shop.vybz.merchant.ui.credit.CreditTab
import shop.vybz.merchant.ui.credit.CreditViewModel
import shop.vybz.merchant.ui.deliveries.DeliveriesTab
import shop.vybz.merchant.ui.deliveries.DeliveriesViewModel
import shop.vybz.merchant.ui.merchant.AlertsUiState
import shop.vybz.merchant.ui.merchant.AlertsViewModel
import shop.vybz.merchant.ui.merchant.OrdersViewModel
import shop.vybz.merchant.ui.merchant.ProductsViewModel

// Positions in TABS; the Overview credit card and a shared pin jump to these.
private const val TAB_DELIVERIES = 3
/**
 * These indices must stay in step with the TABS order below and with the when branch in the
 * content.
 */
private const val TAB_CREDIT = 4
private const val TAB_ALERTS = 5

/**
 * The order here fixes each tab's index: 0 Overview, 1 Products, 2 Orders, 3 Deliveries, 4 Credit,
 * 5 Alerts.
 */
private val TABS = listOf(
    TabSpec("Overview", Icons.Rounded.Dashboard),
    TabSpec("Products", Icons.Rounded.Storefront),
    TabSpec("Orders", Icons.AutoMirrored.Rounded.ReceiptLong),
    TabSpec("Deliveries", Icons.Rounded.LocalShipping),
    TabSpec("Credit", Icons.Rounded.AccountBalanceWallet),
    TabSpec("Alerts", Icons.Rounded.Notifications),
)

/**
 * The signed-in shell: top bar with the business name, sign-out and the local inventory, and the
 * bottom tabs. The inventory replaces the tabs full-size until it is closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    state: AuthUiState,
    onLogout: () -> Unit,
    productsViewModel: ProductsViewModel,
    ordersViewModel: OrdersViewModel,
    deliveriesViewModel: DeliveriesViewModel,
    creditViewModel: CreditViewModel,
    alertsViewModel: AlertsViewModel,
    sharedPinText: String?,
    onSharedPinConsumed: () -> Unit,
) {
    // rememberSaveable keeps the selected tab and the inventory flag through rotation and process
    // recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showInventory by rememberSaveable { mutableStateOf(false) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // badge updates only while the screen is visible.
    val alerts by alertsViewModel.ui.collectAsStateWithLifecycle()

    // Keyed on Unit, so these calls run once each time the dashboard enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        productsViewModel.refresh()
        ordersViewModel.refresh()
        deliveriesViewModel.refresh()
        creditViewModel.refresh()
        alertsViewModel.start()
    }
    // The Deliveries tab opens the drop-pin flow on the shared text and consumes it.
    LaunchedEffect(sharedPinText) {
        // A null pin does nothing, and the effect reruns only when the text changes. The inventory
        // is closed first so that the Deliveries tab is actually on screen.
        if (sharedPinText != null) {
            showInventory = false
            tab = TAB_DELIVERIES
        }
    }
    // Back only closes the inventory. While the tabs are showing, the handler is disabled and back
    // falls through to the default behaviour.
    BackHandler(enabled = showInventory) { showInventory = false }
    // Credit changes on other tabs (dispatch, cancelled job): Credit and Overview reload it on being selected.
    fun select(index: Int) {
        tab = index
        // For example, select(4) sets tab 4 and reloads credit, select(0) reloads orders for
        // Overview, and any other index only switches the tab.
        if (index == TAB_CREDIT) creditViewModel.refresh() else if (index == 0) ordersViewModel.refresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (showInventory) "Inventory"
                        else state.profile?.business_name?.takeIf { it.isNotBlank() } ?: "Vybz Merchant",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    if (showInventory) {
                        // Shown only while the inventory is open; it closes the inventory, just
                        // like the system back button.
                        IconButton(onClick = { showInventory = false }) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    if (!showInventory) {
                        // Opening the inventory hides the bottom bar and the tab content but keeps
                        // the saved tab, so closing the inventory returns to that tab.
                        IconButton(onClick = { showInventory = true }) {
                            Icon(Icons.Rounded.Inventory, contentDescription = "Inventory")
                        }
                    }
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "Sign out")
                    }
                },
            )
        },
        bottomBar = {
            if (!showInventory) {
                // Hidden along with the tabs while the inventory is open, so the list gets the
                // full height.
                NavigationBar {
                    TABS.forEachIndexed { index, spec ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { select(index) },
                            icon = {
                                if (index == TAB_ALERTS && alerts.unseenOrders > 0) {
                                    // The badge shows only on the Alerts tab and only while
                                    // unseenOrders is above zero; at zero a plain icon is drawn.
                                    BadgedBox(badge = { Badge { Text(alerts.unseenOrders.toString()) } }) {
                                        // No icon description, since the label under it names the
                                        // tab.
                                        Icon(spec.icon, contentDescription = null)
                                    }
                                } else {
                                    Icon(spec.icon, contentDescription = null)
                                }
                            },
                            label = { Text(spec.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (showInventory) {
                // The ProductViewModel factory needs the Application, taken from the platform
                // context. viewModel() returns the instance held by the nearest
                // ViewModelStoreOwner, so reopening the inventory reuses it while that owner
                // lives.
                val app = LocalContext.current.applicationContext as Application
                ProductListScreen(viewModel = viewModel(factory = ProductViewModel.provideFactory(app)))
            } else when (tab) {
                // The Overview card goes through select, so opening Credit from here also reloads
                // credit.
                0 -> OverviewTab(
                    profile = state.profile,
                    productsViewModel = productsViewModel,
                    ordersViewModel = ordersViewModel,
                    banner = alerts.lastBanner,
                    onClick = { select(TAB_CREDIT) },
                )
                1 -> ProductsTab(productsViewModel, state.profile)
                2 -> OrdersTab(ordersViewModel)
                // The shared pin text and its consume callback go only to Deliveries.
                TAB_DELIVERIES -> DeliveriesTab(deliveriesViewModel, sharedPinText, onSharedPinConsumed)
                TAB_CREDIT -> CreditTab(creditViewModel)
                else -> AlertsTab(alerts, alertsViewModel)
            }
        }
    }
}

/**
 * Shows the unseen order count, the latest alert line and the time of the last check. On entry the
 * tab calls clearUnseen and setResumed(true), and it calls setResumed(false) when it leaves
 * composition.
 */
@Composable
private fun AlertsTab(alerts: AlertsUiState, viewModel: AlertsViewModel) {
    // clearUnseen() also drops the last alert line, so the line present on opening is kept here
    // for the merchant to read.
    val openedWith = remember { alerts.lastBanner }
    // Keyed on Unit, so this runs each time the tab is opened. onDispose resets the resumed flag
    // when the user switches tab or the dashboard goes away.
    DisposableEffect(Unit) {
        viewModel.clearUnseen()
        viewModel.setResumed(true)
        onDispose { viewModel.setResumed(false) }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Alerts", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "${alerts.unseenOrders} new order(s) since you last looked",
            style = MaterialTheme.typography.titleMedium,
        )
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Last alert", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                // Prefers the live line, then the one kept on opening, then a fixed fallback when
                // neither exists.
                Text(alerts.lastBanner ?: openedWith ?: "No alerts yet", fontWeight = FontWeight.SemiBold)
            }
        }
        // lastCheckedAt is turned into a Date as epoch milliseconds and shown as a short time in
        // the device's locale format.
        Text(
            alerts.lastCheckedAt?.let {
                "Last checked at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))
            } ?: "Not checked yet",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "New orders and low stock are checked every minute while the app is open, and " +
                "posted as notifications.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
