package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

// --- Sales ---
@JsonClass(generateAdapter = true)
data class SalesPage(
    val sales: List<ApiSale> = emptyList(),
    val total: Long = 0,
    val pages: Long = 0,
    val current_page: Long = 1,
    val delivery_statuses: List<String> = emptyList(),
    val summary: SalesSummary = SalesSummary(),
)
