/*
 * Keeps the merchant's product inventory for the UI. The repository's product flow becomes a
 * shared list, and that list is combined with the search text, stock filter and sort option to
 * give the shown list. A separate pass over the same list gives totals. Action methods launch
 * coroutines in viewModelScope that write through the repository, and the selected product is
 * updated by hand after each write so a detail screen sees the change. The stock increment and
 * decrement share one mutex, and on first start an empty table is seeded with sample products.
 */
package shop.vybz.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import shop.vybz.merchant.data.local.ProductDatabase
import shop.vybz.merchant.data.model.ProductItem
import shop.vybz.merchant.data.model.ProductMedia
import shop.vybz.merchant.data.repository.ProductRepository

/**
 * Takes its repository from outside; the factory below builds one from the database singleton's
 * DAO.
 */
class ProductViewModel(
    application: Application,
    private val repository: ProductRepository
) : AndroidViewModel(application) {

    companion object {
        fun provideFactory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Ignores modelClass and builds a ProductViewModel every time, so the unchecked cast
            // holds only when the caller asks for that class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val db = ProductDatabase.getInstance(application)
                val repo = ProductRepository(db.productDao())
                @Suppress("UNCHECKED_CAST")
                return ProductViewModel(application, repo) as T
            }
        }
    }

    // Source inventory
    val allProducts: StateFlow<List<ProductItem>> = repository.allProducts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Search and Filter states
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedStockFilter = MutableStateFlow(StockFilter.ALL)
    val selectedStockFilter: StateFlow<StockFilter> = _selectedStockFilter.asStateFlow()

    private val _selectedSort = MutableStateFlow(SortOption.NEWEST)
    val selectedSort: StateFlow<SortOption> = _selectedSort.asStateFlow()

    // Computed filtered products
    val filteredProducts: StateFlow<List<ProductItem>> = combine(
        allProducts,
        _searchQuery,
        _selectedStockFilter,
        _selectedSort
    ) { products, query, stockFilter, sort ->
        var list = products

        // 1. Text search query
        if (query.isNotBlank()) {
            // The query is trimmed and lowercased once here, and each field is lowercased too,
            // which makes the match case-insensitive; for example " mug " matches the SKU
            // "SKU-MUG-04".
            val lowerQuery = query.trim().lowercase()
            list = list.filter {
                it.name.lowercase().contains(lowerQuery) ||
                it.sku.lowercase().contains(lowerQuery) ||
                it.category.lowercase().contains(lowerQuery) ||
                it.description.lowercase().contains(lowerQuery)
            }
        }

        // 2. Stock thresholds filter
        list = when (stockFilter) {
            StockFilter.ALL -> list
            StockFilter.IN_STOCK -> list.filter { it.stockCount > 0 }
            // Low stock is 1 to 5 units, the same range that inventoryStats counts. A product with
            // 3 units also passes IN_STOCK, so these two filters overlap.
            StockFilter.LOW_STOCK -> list.filter { it.stockCount in 1..5 }
            StockFilter.OUT_OF_STOCK -> list.filter { it.stockCount == 0 }
        }

        // 3. Sorting
        list = when (sort) {
            // NEWEST orders by updatedAt, which saveProduct sets to the save time, so a product
            // that was just saved comes first.
            SortOption.NEWEST -> list.sortedByDescending { it.updatedAt }
            SortOption.NAME -> list.sortedBy { it.name.lowercase() }
            SortOption.PRICE_LOW_HIGH -> list.sortedBy { it.price }
            SortOption.PRICE_HIGH_LOW -> list.sortedByDescending { it.price }
            SortOption.STOCK_LOW_HIGH -> list.sortedBy { it.stockCount }
            SortOption.STOCK_HIGH_LOW -> list.sortedByDescending { it.stockCount }
        }

        list
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // General inventory aggregate stats
    val inventoryStats: StateFlow<InventoryStats> = allProducts.combine(allProducts) { products, _ ->
        val total = products.size
        // Every total is recomputed from the whole list on each emission, and each product's value
        // comes from its own totalValue. An empty list gives zero for every count and sum.
        val totalUnits = products.sumOf { it.stockCount }
        val totalVal = products.sumOf { it.totalValue }
        val low = products.count { it.stockCount in 1..5 }
        val out = products.count { it.stockCount == 0 }
        InventoryStats(
            totalProducts = total,
            totalStockCount = totalUnits,
            totalInventoryValue = totalVal,
            lowStockCount = low,
            outOfStockCount = out
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), InventoryStats())

    // Currently selected product
    private val _selectedProduct = MutableStateFlow<ProductItem?>(null)
    val selectedProduct: StateFlow<ProductItem?> = _selectedProduct.asStateFlow()

    // Stock steps run one at a time, so two quick taps never read the same count.
    private val stockMutex = Mutex()

    init {
        // Populate the database with demo samples when it is empty
        viewModelScope.launch {
            // Runs once per ViewModel. The samples are written only when the table has no rows, so
            // if every product is deleted, the next new ViewModel adds the four samples again.
            val productCount = repository.getProductCount()
            if (productCount == 0) {
                val sampleList = listOf(
                    ProductItem(
                        name = "Studio Over-Ear Headphones",
                        price = 149.99,
                        stockCount = 18,
                        sku = "SKU-HD720",
                        description = "Wireless noise cancelling headphones with 30h battery life and plush ear cushions.",
                        category = "Electronics"
                    ),
                    ProductItem(
                        name = "Matte Ceramic Coffee Mug",
                        price = 18.50,
                        stockCount = 4,
                        sku = "SKU-MUG-04",
                        description = "Handcrafted artisan stoneware mug with ergonomic handle (12oz).",
                        category = "Home & Kitchen"
                    ),
                    ProductItem(
                        name = "Organic Cotton Canvas Tote",
                        price = 24.00,
                        stockCount = 35,
                        sku = "SKU-TOT-89",
                        description = "Heavyweight durable cotton tote with reinforced straps and internal zip pocket.",
                        category = "Apparel"
                    ),
                    ProductItem(
                        name = "Mechanical Desk Keyboard",
                        price = 89.95,
                        stockCount = 0,
                        sku = "SKU-KB-991",
                        description = "Compact 75% layout with hot-swappable tactile switches and RGB backlighting.",
                        category = "Electronics"
                    )
                )
                for (item in sampleList) {
                    repository.insertProduct(item)
                }
            }
        }
    }

    // --- User Actions ---

    fun setSearchQuery(query: String) {
        // Each setter replaces one input of the combine above, which then recomputes
        // filteredProducts using the latest values of the other inputs.
        _searchQuery.value = query
    }

    fun setStockFilter(filter: StockFilter) {
        _selectedStockFilter.value = filter
    }

    fun setSortOption(sort: SortOption) {
        _selectedSort.value = sort
    }

    /**
     * Null clears the selection. The stock, save and delete methods touch the selection only when
     * its id matches the product they change.
     */
    fun selectProduct(product: ProductItem?) {
        _selectedProduct.value = product
    }

    /**
     * Taps run one at a time, each worked out from the stored row, not from the given product. For
     * example, two quick taps on a card showing 4 units write 5 and then 6.
     */
    fun incrementStock(product: ProductItem) {
        viewModelScope.launch {
            stockMutex.withLock {
                // Reads the current row once with first(). If no row comes back, the count from
                // the passed product is used instead. For example, a stale card showing 4 while
                // the row holds 7 writes 8.
                val newStock = (repository.getProductById(product.id).first() ?: product).stockCount + 1
                repository.updateStock(product.id, newStock)
                // Keep the selected product in sync with the new stock
                if (_selectedProduct.value?.id == product.id) {
                    // The copy takes every other field from the passed product, not from the
                    // stored row; only the stock is the new count.
                    _selectedProduct.value = product.copy(stockCount = newStock)
                }
            }
        }
    }

    fun decrementStock(product: ProductItem) {
        viewModelScope.launch {
            stockMutex.withLock {
                val stored = repository.getProductById(product.id).first() ?: product
                // At zero nothing is written and the selection is left as it is. Returning from
                // inside withLock still releases the mutex, so later taps are not blocked.
                if (stored.stockCount <= 0) return@launch
                val newStock = stored.stockCount - 1
                repository.updateStock(product.id, newStock)
                if (_selectedProduct.value?.id == product.id) {
                    _selectedProduct.value = product.copy(stockCount = newStock)
                }
            }
        }
    }

    fun setCustomStock(product: ProductItem, newStock: Int) {
        viewModelScope.launch {
            // Unlike the step methods, this one does not take stockMutex and does not read the
            // stored row. A value of -3 is written as 0.
            val safeStock = newStock.coerceAtLeast(0)
            repository.updateStock(product.id, safeStock)
            if (_selectedProduct.value?.id == product.id) {
                _selectedProduct.value = product.copy(stockCount = safeStock)
            }
        }
    }

    fun saveProduct(
        id: Long = 0L,
        name: String,
        price: Double,
        stockCount: Int,
        sku: String,
        description: String,
        category: String,
        mediaList: List<ProductMedia>,
        onSaved: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // Text fields are trimmed, a negative stock becomes 0, and a blank category becomes
            // "General". For example, a category of "  " trims to empty and is saved as General.
            val productToSave = ProductItem(
                id = id,
                name = name.trim(),
                price = price,
                stockCount = stockCount.coerceAtLeast(0),
                sku = sku.trim(),
                description = description.trim(),
                category = category.trim().ifEmpty { "General" },
                media = mediaList,
                updatedAt = System.currentTimeMillis()
            )

            // An id of 0 marks a new product to insert; any other id overwrites the existing row
            // with that id.
            if (id == 0L) {
                repository.insertProduct(productToSave)
                // Runs only after the repository call returns, so a form that closes on this
                // callback closes after the write. If the write throws, the callback is never
                // reached.
                onSaved()
            } else {
                repository.updateProduct(productToSave)
                // A new product cannot be the selection yet, so only the update path refreshes it.
                // The selection then receives the saved object, including its new updatedAt.
                if (_selectedProduct.value?.id == id) {
                    _selectedProduct.value = productToSave
                }
                onSaved()
            }
        }
    }

    fun deleteProduct(product: ProductItem, onDeleted: () -> Unit = {}) {
        viewModelScope.launch {
            repository.deleteProduct(product)
            // Matched by id rather than by equality, so a selection holding an older copy of the
            // same product is still cleared.
            if (_selectedProduct.value?.id == product.id) {
                _selectedProduct.value = null
            }
            onDeleted()
        }
    }
}
