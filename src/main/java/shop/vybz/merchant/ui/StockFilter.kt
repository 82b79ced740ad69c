/*
 * Lists four stock-level filter choices, from all items to out-of-stock ones.
 */
package shop.vybz.merchant.ui

enum class StockFilter {
    ALL,
    IN_STOCK,
    LOW_STOCK,
    OUT_OF_STOCK
}
