/*
 * The alerts a poll yields: new orders grouped per transaction, and products newly entering low
 * stock.
 */
package shop.vybz.merchant.core.alerts

sealed interface AlertEvent {
    data class NewOrders(
        val transactionId: String,
        val itemCount: Int,
        val total: Long,
    ) : AlertEvent

    data class LowStock(
        val productName: String,
        val stock: Int,
    ) : AlertEvent
}
