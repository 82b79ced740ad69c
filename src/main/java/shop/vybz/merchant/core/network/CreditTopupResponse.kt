/*
 * Holds a credit top-up reply; missing fields become null, and amount becomes zero.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreditTopupResponse(
    val checkout_url: String? = null,
    val transaction_id: String? = null,
    val amount: Long = 0,
)
