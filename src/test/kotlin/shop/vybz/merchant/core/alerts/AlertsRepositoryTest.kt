/*
 * Tests AlertsRepository.poll against an in-memory API and state store. Each poll reads the first
 * page of sales and the vendor catalogue and compares them with the saved snapshot: the baseline
 * flag, the highest sale id seen and the ids of low-stock products. It then returns the alert
 * events and saves the new snapshot. The tests change the fake data between polls and check both
 * the events and the stored state.
 */
package shop.vybz.merchant.core.alerts

import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import shop.vybz.merchant.core.merchant.MerchantApi
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.core.network.ApiSale
import shop.vybz.merchant.core.network.SalesPage

/** The rules of [AlertsRepository.poll] over a fake ledger and catalogue. */
class AlertsRepositoryTest {
    /**
     * Any MerchantApi method not overridden below fails the test with the method's name.
     */
    private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MerchantApi::class.java)) { _, m, _ ->
        error("unexpected call ${m.name}")
    } as MerchantApi

    /** The first page of sales (newest first) and the catalogue the next poll sees. */
    private inner class FakeApi : MerchantApi by unused {
        var sales = listOf<ApiSale>()
        var stock = mapOf<Long, Int>()
        /**
         * Ignores page, perPage and the status filter, so every call returns the same first page.
         */
        override suspend fun sales(page: Int, perPage: Int, deliveryStatus: String?) = SalesPage(sales = sales)
        /**
         * Each entry becomes a product named P plus its id; the LowStock events carry that name.
         */
        override suspend fun vendorProducts() = stock.map { (id, n) -> ApiProduct(id = id, name = "P$id", stock_count = n) }
    }

    /**
     * Keeps the snapshot in memory so a test can assert the stored state directly.
     */
    private class MemoryStore : AlertsStateStore {
        var state = AlertsSnapshot()
        override suspend fun snapshot() = state
        override suspend fun save(snapshot: AlertsSnapshot) { state = snapshot }
        override suspend fun reset() { state = AlertsSnapshot() }
    }

    private val api = FakeApi()
    private val store = MemoryStore()
    private val repo = AlertsRepository(api, store)
    private fun poll() = runBlocking { repo.poll() }
    private fun sale(id: Long, tx: String, quantity: Int = 1, total: Long = 100) =
        ApiSale(id = id, transaction_id = tx, quantity = quantity, total = total)

    @Test
    fun firstPollIsABaselineThenSalesAfterTheMarkAlertOncePerTransaction() {
        api.sales = listOf(sale(11, "TX-B"), sale(10, "TX-A"))
        api.stock = mapOf(1L to 3, 2L to 50)
        assertEquals(emptyList<AlertEvent>(), poll())
        // A baseline only. The mark is the newest id, 11, and product 1 at stock 3 is recorded as
        // already low, while product 2 at 50 is not.
        assertEquals(AlertsSnapshot(true, 11, setOf(1L)), store.state)

        // Two lines of one transaction make one alert with summed quantity and total.
        api.sales = listOf(sale(14, "TX-D", 2, 500), sale(13, "TX-C", 1, 700), sale(12, "TX-C", 3, 900)) + api.sales
        // Newest transaction first; TX-C sums 1 + 3 = 4 items and 700 + 900 = 1600.
        assertEquals(
            listOf(AlertEvent.NewOrders("TX-D", 2, 500), AlertEvent.NewOrders("TX-C", 4, 1600)),
            poll(),
        )
        assertEquals(14L, store.state.highWaterSaleId)
        // The same page again yields nothing, since no sale id exceeds 14.
        assertEquals(emptyList<AlertEvent>(), poll())
    }

    @Test
    fun theHighWaterMarkNeverMovesBackward() {
        api.sales = listOf(sale(20, "TX-20"))
        poll()
        // An empty page, or one holding only older sales (a cancelled newest one), keeps the mark.
        api.sales = emptyList()
        assertEquals(emptyList<AlertEvent>(), poll())
        assertEquals(20L, store.state.highWaterSaleId)
        api.sales = listOf(sale(19, "TX-19"))
        // Sale 19 is below the mark of 20, so it neither alerts nor lowers the mark.
        assertEquals(emptyList<AlertEvent>(), poll())
        assertEquals(20L, store.state.highWaterSaleId)
        api.sales = listOf(sale(21, "TX-21"), sale(19, "TX-19"))
        assertEquals(listOf(AlertEvent.NewOrders("TX-21", 1, 100)), poll())
        assertEquals(21L, store.state.highWaterSaleId)
    }

    @Test
    fun onlyTheTransitionIntoLowStockAlerts() {
        api.stock = mapOf(1L to 3, 2L to 20, 3L to 9)
        poll() // product 1 is low already: baseline, no alert
        api.stock = mapOf(1L to 2, 2L to 5, 3L to 0)
        // Stock 5 counts as low and 9 does not, so product 2 (20 to 5) and product 3 (9 to 0)
        // alert. Product 1 was already low, so it stays quiet.
        assertEquals(listOf(AlertEvent.LowStock("P2", 5), AlertEvent.LowStock("P3", 0)), poll())
        // Staying low is quiet; recovering and dropping again alerts again.
        api.stock = mapOf(1L to 2, 2L to 6, 3L to 0)
        // Product 2 at 6 is no longer low, so falling to 4 afterwards alerts again.
        assertEquals(emptyList<AlertEvent>(), poll())
        api.stock = mapOf(1L to 2, 2L to 4, 3L to 0)
        assertEquals(listOf(AlertEvent.LowStock("P2", 4)), poll())
    }
}
