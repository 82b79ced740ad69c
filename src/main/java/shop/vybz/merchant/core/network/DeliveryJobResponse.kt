package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * A created delivery job. A job paid over MMG comes back as `pending_payment` with the payment's
 * transaction id, checkout page and fee; one paid from credit is dispatched at once.
 */
@JsonClass(generateAdapter = true)
data class DeliveryJobResponse(
    val id: Long = 0,
    val status: String? = null,
    val transaction_id: String? = null,
    val checkout_url: String? = null,
    val fee_amount: Long? = null,
) {
    val isPendingPayment: Boolean
        get() = status == "pending_payment"
}
