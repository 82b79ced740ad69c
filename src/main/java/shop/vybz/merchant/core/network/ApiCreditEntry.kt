package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * One credit ledger line: a top-up is positive, a dispatch fee negative.
 */
@JsonClass(generateAdapter = true)
data class ApiCreditEntry(
    val id: Long = 0,
    val amount: Long = 0,
    val kind: String? = null,
    val created_at: String? = null,
)
