package shop.vybz.merchant.core.alerts

import shop.vybz.merchant.core.merchant.MerchantApi

class AlertsRepository(
    private val api: MerchantApi,
    private val store: AlertsStateStore,
) {

    /**
     * Poll the sales ledger + vendor catalog and return any new
     * [AlertEvent]s relative to the high-water mark stored in [store].
     *
     * On the very first run for a fresh install, we treat the current
     * state as the baseline: we persist the high-water mark and return
     * an empty event list.
     */
    suspend fun poll(): List<AlertEvent> {
        // Only the first page (up to PAGE_SIZE = 20 sales) is compared against the high-water
        // mark.
        val page = api.sales(page = 1, perPage = PAGE_SIZE, deliveryStatus = null)
        val products = api.vendorProducts()

        val state = store.snapshot()
        // The first run records a baseline and reports nothing, so existing sales and low stock
        // never alert.
        if (!state.bootstrapped) {
            store.save(
                AlertsSnapshot(
                    bootstrapped = true,
                    highWaterSaleId = page.sales.maxOfOrNull { it.id },
                    notifiedLowIds = products
                        .filter { it.stock_count in 0..LOW_STOCK_THRESHOLD }
                        .map { it.id }
                        .toSet(),
                ),
            )
            return emptyList()
        }

        val events = mutableListOf<AlertEvent>()

        val highWater = state.highWaterSaleId
        val newSales = page.sales.filter { highWater == null || it.id > highWater }
        // Sales sharing a transaction id merge into one alert, e.g. quantities 2 and 3 give
        // itemCount 5.
        val groups = newSales.groupBy { it.transaction_id }
        groups.forEach { (transactionId, sales) ->
            events += AlertEvent.NewOrders(
                transactionId = transactionId,
                itemCount = sales.sumOf { it.quantity },
                total = sales.sumOf { it.total },
            )
        }

        // The mark never moves backward; an empty page keeps the previous value.
        val candidateHighWater = maxOf(
            highWater ?: 0L,
            page.sales.maxOfOrNull { it.id } ?: 0L,
        )

        // Stock from 0 to 5 inclusive counts as low; negative counts are excluded.
        val lowNow = products.filter { it.stock_count in 0..LOW_STOCK_THRESHOLD }
        val newlyLow = lowNow.filter { it.id !in state.notifiedLowIds }
        newlyLow.forEach { product ->
            events += AlertEvent.LowStock(product.name ?: "", product.stock_count)
        }

        store.save(
            AlertsSnapshot(
                bootstrapped = true,
                highWaterSaleId = candidateHighWater.takeIf { it > 0L } ?: highWater,
                notifiedLowIds = lowNow.map { it.id }.toSet(),
            ),
        )

        return events
    }

    companion object {
        const val LOW_STOCK_THRESHOLD = 5
        const val PAGE_SIZE = 20
    }
}
