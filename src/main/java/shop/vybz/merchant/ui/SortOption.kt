/*
 * Sort choices for products, each paired with the label shown for it.
 */
package shop.vybz.merchant.ui

enum class SortOption(val displayName: String) {
    NEWEST("Recently Added"),
    NAME("Name (A-Z)"),
    PRICE_LOW_HIGH("Price: Low to High"),
    PRICE_HIGH_LOW("Price: High to Low"),
    STOCK_LOW_HIGH("Stock: Low to High"),
    STOCK_HIGH_LOW("Stock: High to Low")
}
