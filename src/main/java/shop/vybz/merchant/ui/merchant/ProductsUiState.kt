package shop.vybz.merchant.ui.merchant

import shop.vybz.merchant.core.network.ApiCategory
import shop.vybz.merchant.core.network.ApiProduct

/**
 * The dayKey default is evaluated each time an instance is built without one, so a fresh state
 * takes the menu day current at creation.
 */
data class ProductsUiState(
    val loading: Boolean = false,
    val products: List<ApiProduct> = emptyList(),
    val categories: List<ApiCategory> = emptyList(),
    val query: String = "",
    // Menu-day key, defaulting to today's.
    val dayKey: String = shop.vybz.merchant.util.MenuWindow.todayMenuKey(),
    val error: String? = null,
    val busyProductId: Long? = null,
    // A save is in flight.
    val saving: Boolean = false,
    // Set when a save fails; null otherwise.
    val saveError: String? = null,
    val saveGeneration: Long = 0,
)
