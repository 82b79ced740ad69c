package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Delivery credit: the balance, the per-item dispatch rate and the ledger entries, all in whole
 * dollars.
 */
@JsonClass(generateAdapter = true)
data class ApiCredit(
    val balance: Long = 0,
    val rate: Long = 0,
    val entries: List<ApiCreditEntry> = emptyList(),
)
