/*
 * Checks ProductViewModel's stock filter, search, sort and stats, and the DAO's stock write,
 * against four rows in an in-memory Room database under Robolectric. setUp fills the table before
 * it builds the view model, then starts a collector on each of its two flows in the view model's
 * own scope. Each test changes one setting and reads the result through await, which idles the
 * main looper until the flow's value passes a check, because Room answers on its own threads.
 * Stock writes go through the view model, while stock() and the direct DAO calls read the same
 * database to confirm them.
 */
package shop.vybz.merchant.data

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.vybz.merchant.data.local.ProductDatabase
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.data.repository.ProductRepository
import shop.vybz.merchant.ui.InventoryStats
import shop.vybz.merchant.ui.ProductViewModel
import shop.vybz.merchant.ui.SortOption
import shop.vybz.merchant.ui.StockFilter

/** The list rules of [ProductViewModel] and the DAO's stock write, over an in-memory Room DB. */
@RunWith(RobolectricTestRunner::class)
class ProductInventoryRulesTest {
    /**
     * The Robolectric application, used both to build the database and to construct the view
     * model.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: ProductDatabase
    private lateinit var vm: ProductViewModel

    // Stocks on the filter limits: 0, 1, 5 and 6. Prices and times all differ.
    private val rows = listOf(
        ProductItem(name = "anvil", price = 30.0, stockCount = 0, sku = "AN-1", category = "Tools", description = "Heavy", updatedAt = 4),
        ProductItem(name = "Bolt", price = 0.5, stockCount = 1, sku = "BO-2", category = "Fasteners", description = "Zinc plated", updatedAt = 1),
        ProductItem(name = "Chisel", price = 12.0, stockCount = 5, sku = "CH-3", category = "Tools", description = "Wood", updatedAt = 3),
        ProductItem(name = "drill", price = 99.0, stockCount = 6, sku = "DR-4", category = "Power", description = "Cordless", updatedAt = 2),
    )

    @Before
    fun setUp() {
        // allowMainThreadQueries lets the test thread, which is Robolectric's main thread, run the
        // runBlocking DAO calls in stock() and the tests directly.
        db = Room.inMemoryDatabaseBuilder(app, ProductDatabase::class.java).allowMainThreadQueries().build()
        // The rows are built without an id, so Room assigns them here and the tests find rows by
        // name instead.
        runBlocking { rows.forEach { db.productDao().insertProduct(it) } }
        // A filled table, so the view model adds no demo rows.
        vm = ProductViewModel(app, ProductRepository(db.productDao()))
        // These collectors run until the view model is cleared, so both flows keep a subscriber
        // for the whole test while await reads their value.
        vm.viewModelScope.launch { vm.filteredProducts.collect {} }
        vm.viewModelScope.launch { vm.inventoryStats.collect {} }
    }

    /**
     * A new in-memory database is built before each test and closed after it, so no stock change
     * carries over to the next test.
     */
    @After
    fun tearDown() = db.close()

    /** Runs the main looper until [flow] holds a value that [done] accepts (Room answers on its own threads). */
    private fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean = { true }): T {
        // A five-second deadline; check throws with the last value seen, so a hung wait fails with
        // its state instead of stalling the run.
        val end = System.currentTimeMillis() + 5_000
        while (!done(flow.value)) {
            check(System.currentTimeMillis() < end) { "still ${flow.value}" }
            // Idling the main looper runs whatever Room has posted there, and the short sleep
            // gives Room's threads time to post the next result.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return flow.value
    }

    /**
     * Idles once first, so work queued by the previous setter runs before the list is read, then
     * waits for a non-empty list; every case in these tests expects at least one row.
     */
    private fun names(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return await(vm.filteredProducts) { it.isNotEmpty() }.map { it.name }
    }

    /**
     * Reads the first emission of the whole table; single throws unless exactly one row has that
     * name.
     */
    private fun stock(name: String) = runBlocking { db.productDao().getAllProducts().first() }.single { it.name == name }

    @Test
    fun stockFilterKeepsItsLimits() {
        // Each list follows the default newest-first order (updatedAt 4, 3, 2, 1); low means 1 to
        // 5 units, so Bolt (1) and Chisel (5) are in it and drill (6) is not, while only anvil (0)
        // is out.
        val expected = mapOf(
            StockFilter.ALL to listOf("anvil", "Chisel", "drill", "Bolt"),
            StockFilter.IN_STOCK to listOf("Chisel", "drill", "Bolt"),
            StockFilter.LOW_STOCK to listOf("Chisel", "Bolt"),
            StockFilter.OUT_OF_STOCK to listOf("anvil"),
        )
        expected.forEach { (filter, want) ->
            vm.setStockFilter(filter)
            // The filter's name is the failure message, so a failing case names itself.
            assertEquals(filter.name, want, names())
        }
    }

    @Test
    fun searchIsTrimmedCaseInsensitiveAndCoversEveryTextField() {
        // "dr-" matches only the SKU "DR-4", because the name "drill" has no hyphen; "tools"
        // matches the category of anvil and Chisel.
        val expected = mapOf(
            " BOLT " to listOf("Bolt"), // name
            "dr-" to listOf("drill"), // SKU
            "tools" to listOf("anvil", "Chisel"), // category
            "cordless" to listOf("drill"), // description
            "   " to listOf("anvil", "Chisel", "drill", "Bolt"), // blank shows all
        )
        expected.forEach { (query, want) ->
            vm.setSearchQuery(query)
            assertEquals("'$query'", want, names())
        }
        // Search and filter combine.
        vm.setSearchQuery("tools")
        // "tools" keeps anvil (0) and Chisel (5); the low-stock filter then drops anvil, which is
        // out rather than low.
        vm.setStockFilter(StockFilter.LOW_STOCK)
        assertEquals(listOf("Chisel"), names())
    }

    @Test
    fun eachSortOrdersTheRows() {
        // A case-sensitive name sort would put Bolt and Chisel ahead of anvil; the expected lists
        // also follow the prices 0.5, 12, 30, 99 and the stocks 0, 1, 5, 6.
        val expected = mapOf(
            SortOption.NEWEST to listOf("anvil", "Chisel", "drill", "Bolt"),
            SortOption.NAME to listOf("anvil", "Bolt", "Chisel", "drill"), // case ignored
            SortOption.PRICE_LOW_HIGH to listOf("Bolt", "Chisel", "anvil", "drill"),
            SortOption.PRICE_HIGH_LOW to listOf("drill", "anvil", "Chisel", "Bolt"),
            SortOption.STOCK_LOW_HIGH to listOf("anvil", "Bolt", "Chisel", "drill"),
            SortOption.STOCK_HIGH_LOW to listOf("drill", "Chisel", "Bolt", "anvil"),
        )
        expected.forEach { (sort, want) ->
            vm.setSortOption(sort)
            assertEquals(sort.name, want, names())
        }
    }

    /**
     * The five fields are products, units (0+1+5+6 = 12), value, low (Bolt and Chisel) and out
     * (anvil).
     */
    @Test
    fun statsSumUnitsAndValueAndCountLowAndOut() {
        // Value: 30×0 + 0.5×1 + 12×5 + 99×6 = 654.5
        assertEquals(InventoryStats(4, 12, 654.5, 2, 1), await(vm.inventoryStats) { it.totalProducts == 4 })
        // A stock change is counted again: Bolt 1 → 0 moves it from low to out.
        vm.decrementStock(stock("Bolt"))
        // Waits on the unit total because the decrement is written asynchronously; the value drops
        // by Bolt's price, 654.5 − 0.5 = 654.0.
        assertEquals(InventoryStats(4, 11, 654.0, 1, 2), await(vm.inventoryStats) { it.totalStockCount == 11 })
    }

    /**
     * The first half writes through the DAO directly; the second half uses the view model's stock
     * actions on anvil, drill and Bolt.
     */
    @Test
    fun stockChangesWriteOnlyThatRowAndNeverGoBelowZero() {
        val before = runBlocking { db.productDao().getAllProducts().first() }
        val chisel = before.single { it.name == "Chisel" }
        // Chisel's id comes from the stored row because the inserted objects carry no id.
        runBlocking { db.productDao().updateStock(chisel.id, 9) }
        // The whole list is compared, so any change to another row, or to the row order, fails the
        // assertion.
        val after = runBlocking { db.productDao().getAllProducts().first() }
        // Only Chisel's count changed; its updatedAt too stays, so the row keeps its place.
        assertEquals(before.map { if (it.id == chisel.id) it.copy(stockCount = 9) else it }, after)

        vm.decrementStock(stock("anvil")) // at 0: nothing is written
        // A negative custom stock ends as 0, as the final assertion checks for drill.
        vm.setCustomStock(stock("drill"), -3)
        // Two quick taps on the same card both count.
        val bolt = stock("Bolt")
        // Both taps pass the same snapshot with stockCount 1, yet the count ends at 3, so each tap
        // adds to the stored value rather than to the snapshot's.
        vm.incrementStock(bolt)
        vm.incrementStock(bolt)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits until the list shows Bolt at 3, which means both increments have been written
        // before the database is read.
        await(vm.filteredProducts) { list -> list.any { it.name == "Bolt" && it.stockCount == 3 } }
        // anvil stays at 0 from the skipped decrement, drill is clamped to 0 and Bolt has gone
        // from 1 to 3.
        assertEquals(listOf(0, 0, 3), listOf("anvil", "drill", "Bolt").map { stock(it).stockCount })
    }
}
