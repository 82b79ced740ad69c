/*
 * Holds one immutable snapshot of the orders view: paged sales with their summary, an optional
 * status filter, cancellations, rider and dispatch lists, credit and payment details, and loading,
 * busy, error and message fields.
 */
package shop.vybz.merchant.ui.merchant

import shop.vybz.merchant.core.network.ApiCancellation
import shop.vybz.merchant.core.network.ApiCredit
import shop.vybz.merchant.core.network.ApiDispatchBadge
import shop.vybz.merchant.core.network.ApiRider
import shop.vybz.merchant.core.network.ApiSale
import shop.vybz.merchant.core.network.SalesSummary

/**
 * With all defaults it describes the state before any load: page 1 of 1, total 0, empty lists and
 * no error or message.
 */
data class OrdersUiState(
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val sales: List<ApiSale> = emptyList(),
    val summary: SalesSummary? = null,
    val deliveryStatuses: List<String> = emptyList(),
    val filter: String? = null,
    val page: Int = 1,
    val pages: Long = 1,
    val total: Long = 0,
    val cancellations: List<ApiCancellation> = emptyList(),
    val error: String? = null,
    val message: String? = null,
    val busySaleId: Long? = null,
    val riders: List<ApiRider> = emptyList(),
    val ridersLoading: Boolean = false,
    val dispatches: List<ApiDispatchBadge> = emptyList(),
    val dispatchBusy: Boolean = false,
    val credit: ApiCredit? = null,
    val payment: DispatchPayment? = null,
    val deliveryZone: List<List<Double>>? = null
)
