package shop.vybz.merchant.ui.deliveries

import shop.vybz.merchant.core.network.ApiCredit
import shop.vybz.merchant.core.network.ApiDispatchBadge
import shop.vybz.merchant.core.network.ApiDispatchPreset
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.core.network.ApiRider
import shop.vybz.merchant.ui.merchant.DispatchPayment

/** UI state for the deliveries (dispatch) screen. */
data class DeliveriesUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val activeDispatches: List<ApiDispatchBadge> = emptyList(),
    val riders: List<ApiRider> = emptyList(),
    val creating: Boolean = false,
    val busyJobId: Long? = null,   // id of the job currently being worked on
    val error: String? = null,
    val notice: String? = null,
    /** Menu items for the item picker. */
    val products: List<ApiProduct> = emptyList(),
    val productsLoading: Boolean = false,
    /** Configured package-type presets. */
    val presets: List<ApiDispatchPreset> = emptyList(),
    val credit: ApiCredit? = null,
    val payment: DispatchPayment? = null,
    val deliveryZones: List<List<Double>>? = null,
)
