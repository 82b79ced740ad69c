package shop.vybz.merchant.ui

/** Statistics for the inventory stats banner */
data class InventoryStats(
    val totalProducts: Int = 0,
    val totalStockCount: Int = 0,
    val totalInventoryValue: Double = 0.0,
    val lowStockCount: Int = 0,
    val outOfStockCount: Int = 0
)
