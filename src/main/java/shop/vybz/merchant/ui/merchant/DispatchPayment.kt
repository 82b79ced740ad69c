package shop.vybz.merchant.ui.merchant

/**
 * The result of paying for a dispatch: the delivery job, the payment transaction and
 * its checkout URL, and the fee charged.
 */
data class DispatchPayment(
    val jobId: Long,
    val transactionId: String,
    val checkoutUrl: String,
    val feeAmount: Long,
)
