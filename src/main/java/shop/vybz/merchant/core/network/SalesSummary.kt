/*
 * Holds five Long properties, each defaulting to 0, read and written by SalesSummaryJsonAdapter.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SalesSummary(
    val total_sales_amount: Long = 0,
    val subtotal: Long = 0,
    val tax: Long = 0,
    val delivery: Long = 0,
    val total_transactions: Long = 0
)
