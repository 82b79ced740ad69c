/*
 * Builds the merchant screens' ViewModels from one set of shared dependencies held in its fields.
 * create tests the requested class against five known types in order and constructs the first
 * match; any other class throws IllegalArgumentException.
 */
package shop.vybz.merchant.ui.merchant

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.squareup.moshi.Moshi
import shop.vybz.merchant.core.alerts.AlertPoster
import shop.vybz.merchant.core.alerts.AlertsStateStore
import shop.vybz.merchant.core.dispatch.SavedDispatchStore
import shop.vybz.merchant.core.merchant.MerchantApi
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.session.SessionManager
import shop.vybz.merchant.ui.credit.CreditViewModel
import shop.vybz.merchant.ui.deliveries.DeliveriesViewModel

/** Hand-rolled ViewModel factory wiring the shared network + repository. */
class MerchantVmFactory(
    private val application: Application,
    private val api: MerchantApi,
    private val repo: MerchantRepository,
    private val alertsStore: AlertsStateStore,
    private val alertsPoster: AlertPoster,
    private val moshi: Moshi,
    private val sessions: SessionManager,
    private val presets: SavedDispatchStore,
) : ViewModelProvider.Factory {
    /**
     * Each branch casts a concrete ViewModel to T; the isAssignableFrom test before it is what
     * keeps that cast valid.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // A match also occurs when the requested class is a supertype, so asking for ViewModel
        // itself yields ProductsViewModel.
        modelClass.isAssignableFrom(ProductsViewModel::class.java) -> ProductsViewModel(repo, moshi) as T
        modelClass.isAssignableFrom(OrdersViewModel::class.java) -> OrdersViewModel(repo, moshi) as T
        // Only this branch uses application, api, alertsStore and alertsPoster.
        modelClass.isAssignableFrom(AlertsViewModel::class.java) ->
            AlertsViewModel(application, api, alertsStore, alertsPoster) as T
        // Only this branch receives sessions and presets.
        modelClass.isAssignableFrom(DeliveriesViewModel::class.java) ->
            DeliveriesViewModel(repo, moshi, sessions, presets) as T
        modelClass.isAssignableFrom(CreditViewModel::class.java) -> CreditViewModel(repo, moshi) as T
        else -> throw IllegalArgumentException("Unknown ViewModel: $modelClass")
    }
}
