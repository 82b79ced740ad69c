/*
 * Hosts the merchant app's Compose UI in a single activity. It builds the auth ViewModel from its
 * own factory and five merchant ViewModels from one shared factory, which is wired with an API
 * client, a repository, an alert store and poster, and dispatch presets. Text from an incoming
 * share is held in Compose state and passed to AppRoot, which clears it through a callback once it
 * has used it.
 */
package shop.vybz.merchant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.alerts.NotificationAlertPoster
import shop.vybz.merchant.core.dispatch.SavedDispatchStore
import shop.vybz.merchant.core.merchant.MerchantApi
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.merchant.RetrofitMerchantApi
import shop.vybz.merchant.ui.AppRoot
import shop.vybz.merchant.ui.AuthViewModel
import shop.vybz.merchant.ui.credit.CreditViewModel
import shop.vybz.merchant.ui.deliveries.DeliveriesViewModel
import shop.vybz.merchant.ui.merchant.AlertsViewModel
import shop.vybz.merchant.ui.merchant.MerchantVmFactory
import shop.vybz.merchant.ui.merchant.OrdersViewModel
import shop.vybz.merchant.ui.merchant.ProductsViewModel
import shop.vybz.merchant.ui.theme.VybzTheme

class MainActivity : ComponentActivity() {
    private val viewModel: AuthViewModel by viewModels { AuthViewModel.Factory }

    // Merchant-shell ViewModels share one factory, wired by hand
    // from `MerchantGraph`.
    private val merchantVmFactory by lazy {
        // The lazy block runs on the first access from any of the viewModels delegates below, so
        // all five ViewModels share one client; that client supplies the API, the moshi instance
        // and the sessions.
        val ctx: Context = application
        val client = MerchantGraph.apiClient(ctx)
        val merchantApi: MerchantApi = RetrofitMerchantApi(client.api)
        MerchantVmFactory(
            application = application,
            api = merchantApi,
            repo = MerchantRepository(merchantApi),
            alertsStore = MerchantGraph.alertsStore(ctx),
            alertsPoster = NotificationAlertPoster(ctx),
            moshi = client.moshi,
            sessions = client.sessions,
            presets = SavedDispatchStore(ctx),
        )
    }
    /**
     * Each factory lambda is called only when no ViewModel of that type exists yet in this
     * activity's store. After a configuration change, the existing instances are reused.
     */
    private val productsViewModel: ProductsViewModel by viewModels { merchantVmFactory }
    private val ordersViewModel: OrdersViewModel by viewModels { merchantVmFactory }
    private val deliveriesViewModel: DeliveriesViewModel by viewModels { merchantVmFactory }
    private val creditViewModel: CreditViewModel by viewModels { merchantVmFactory }
    private val alertsViewModel: AlertsViewModel by viewModels { merchantVmFactory }

    /**
     * Text of an inbound `ACTION_SEND` share, handed to [AppRoot].
     * `null` once consumed.
     */
    private val sharedPinText = androidx.compose.runtime.mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent is read before setContent, so the first composition already sees any
        // shared text.
        sharedPinText.value = extractSharedText(intent)
        setContent {
            VybzTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Keying remember on the activity keeps one lambda instance across
                    // recompositions, so AppRoot gets a stable callback.
                    val clearShared = androidx.compose.runtime.remember(this) {
                        { sharedPinText.value = null }
                    }
                    AppRoot(
                        authViewModel = viewModel,
                        productsViewModel = productsViewModel,
                        ordersViewModel = ordersViewModel,
                        deliveriesViewModel = deliveriesViewModel,
                        creditViewModel = creditViewModel,
                        alertsViewModel = alertsViewModel,
                        sharedPinText = sharedPinText.value,
                        onSharedPinConsumed = clearShared,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without shared text leaves any pending value in place rather than clearing it.
        extractSharedText(intent)?.let { sharedPinText.value = it }
    }

    private fun extractSharedText(intent: Intent?): String? {
        // A null intent or any other action yields null. An ACTION_SEND intent with no EXTRA_TEXT
        // also yields null, from getStringExtra.
        if (intent?.action != Intent.ACTION_SEND) return null
        return intent.getStringExtra(Intent.EXTRA_TEXT)
    }
}
