/*
 * Keeps the merchant's product list, categories, search text, selected day and error messages in
 * one StateFlow, and runs every repository call in viewModelScope. Stock, price, menu-day and
 * delete changes share the single busyProductId gate, so only one of them runs at a time. Each one
 * patches or removes just the affected product and clears the gate whether it succeeds or fails.
 * Saves are gated by the saving flag and bump saveGeneration, which refresh compares after its
 * load so that a save landing mid-load triggers another load.
 */
package shop.vybz.merchant.ui.merchant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import shop.vybz.merchant.core.merchant.MenuOptionSuggestions
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.merchant.ProductDraft
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.core.network.ErrorMessages
import shop.vybz.merchant.core.network.UploadResponse

/**
 * Holds the product list + search/day-filter state and every mutating call.
 */
class ProductsViewModel(
    private val repo: MerchantRepository,
    private val moshi: Moshi,
) : ViewModel() {

    private val _ui = MutableStateFlow(ProductsUiState())
    val ui: StateFlow<ProductsUiState> = _ui
    /**
     * Set to true before the fetch starts, so a second refresh during the fetch does not launch
     * another; it is reset to false only when the fetch fails.
     */
    private var categoriesLoaded = false

    fun refresh() {
        // A load already in flight makes this a no-op; a save that lands during that load gets
        // a load of its own once it ends.
        if (_ui.value.loading) return
        _ui.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Snapshot of the save counter as the load starts. Example: saves is 3, a save
            // finishes and bumps it to 4, and its own refresh() returns early because loading is
            // still true; the check below then sees 4 != 3 and loads again.
            val saves = _ui.value.saveGeneration
            try {
                val list = repo.products()
                _ui.update { it.copy(loading = false, products = list) }
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = ErrorMessages.forThrowable(e, moshi)) }
            }
            // The update above has already set loading to false, so this nested refresh gets past
            // the guard.
            if (_ui.value.saveGeneration != saves) refresh()
        }
        // Categories are fetched once; a failure allows another attempt on the next refresh.
        if (!categoriesLoaded) {
            categoriesLoaded = true
            viewModelScope.launch {
                try {
                    val cats = repo.categories()
                    _ui.update { it.copy(categories = cats) }
                } catch (e: Exception) {
                    categoriesLoaded = false
                }
            }
        }
    }

    fun setQuery(query: String) = _ui.update { it.copy(query = query) }
    fun setDay(dayKey: String) = _ui.update { it.copy(dayKey = dayKey) }

    fun updateStock(product: ApiProduct, newStock: Int) {
        // A busy product blocks every mutation, not only those on the same product. For example,
        // while product 7 is busy, a call for product 9 returns silently and nothing is shown to
        // the user.
        if (newStock < 0 || _ui.value.busyProductId != null) return
        _ui.update { it.copy(busyProductId = product.id) }
        viewModelScope.launch {
            try {
                val updated = repo.updateStock(product.id, newStock)
                // Only the entry whose id matches the returned product is replaced. If that id is
                // no longer in the list, the list is left as it is.
                _ui.update { st ->
                    st.copy(
                        products = st.products.map { if (it.id == updated.id) updated else it },
                        busyProductId = null,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busyProductId = null, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    fun updatePrice(product: ApiProduct, newPrice: Long) {
        // Same gate as stock updates; a price of 0 is accepted.
        if (newPrice < 0 || _ui.value.busyProductId != null) return
        _ui.update { it.copy(busyProductId = product.id) }
        viewModelScope.launch {
            try {
                val updated = repo.updatePrice(product.id, newPrice)
                _ui.update { st ->
                    st.copy(
                        products = st.products.map { if (it.id == updated.id) updated else it },
                        busyProductId = null,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busyProductId = null, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    fun toggleMenuDay(product: ApiProduct) {
        if (_ui.value.busyProductId != null) return
        _ui.update { it.copy(busyProductId = product.id) }
        viewModelScope.launch {
            try {
                // dayKey is read when the coroutine runs, so it uses the day selected at that
                // moment. A null result keeps the list unchanged but still clears the busy id.
                val updated = repo.toggleMenuDay(product, _ui.value.dayKey)
                _ui.update { st ->
                    st.copy(
                        products = if (updated == null) st.products
                        else st.products.map { if (it.id == updated.id) updated else it },
                        busyProductId = null,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busyProductId = null, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    fun deleteProduct(product: ApiProduct) {
        if (_ui.value.busyProductId != null) return
        _ui.update { it.copy(busyProductId = product.id) }
        viewModelScope.launch {
            try {
                // The product is dropped from the list only after this call returns; on failure it
                // stays and an error is shown.
                repo.deleteProduct(product.id)
                _ui.update { st ->
                    st.copy(
                        products = st.products.filterNot { it.id == product.id },
                        busyProductId = null,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busyProductId = null, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    /** Upload a modifier-option photo. Returns the upload response or throws with a user-facing message. */
    suspend fun uploadOptionImage(bytes: ByteArray, fileName: String): UploadResponse {
        try {
            return repo.uploadOptionImage(bytes, fileName)
        } catch (e: Exception) {
            // The new exception carries only the user-facing message; the original exception is
            // not attached as its cause.
            throw Exception(ErrorMessages.forThrowable(e, moshi))
        }
    }

    /** Menu option suggestions. Empty on failure. */
    suspend fun menuOptionSuggestions(): MenuOptionSuggestions {
        return try {
            repo.menuOptionSuggestions()
        } catch (e: Exception) {
            // Any failure yields a default-constructed value instead of an error.
            MenuOptionSuggestions()
        }
    }

    /** Save a create or edit. [onDone] fires with success; on success the list is refreshed. */
    fun saveDraft(draft: ProductDraft, vendorType: String, onDone: (Boolean) -> Unit) {
        if (_ui.value.saving) return
        _ui.update { it.copy(saving = true, saveError = null) }
        viewModelScope.launch {
            try {
                repo.saveProduct(draft, vendorType)
                // Clearing saving and bumping the generation in one update lets an in-flight load
                // detect this save.
                _ui.update { it.copy(saving = false, saveGeneration = it.saveGeneration + 1L) }
                refresh()
                // Runs as soon as the reload has been started, not after it completes.
                onDone(true)
            } catch (e: Exception) {
                val msg = ErrorMessages.forThrowable(e, moshi)
                _ui.update { it.copy(saving = false, saveError = msg) }
                onDone(false)
            }
        }
    }
}
