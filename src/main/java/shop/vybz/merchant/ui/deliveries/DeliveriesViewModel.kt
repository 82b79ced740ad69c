package shop.vybz.merchant.ui.deliveries

import kotlin.math.max
import shop.vybz.merchant.core.merchant.toMenuItem
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.MenuWindow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import shop.vybz.merchant.core.dispatch.LocalPresetStore
import shop.vybz.merchant.core.dispatch.SavedDispatch
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.network.ErrorMessages
import shop.vybz.merchant.core.session.SessionManager
import shop.vybz.merchant.ui.merchant.DispatchPayment

/**
 * Builds the item description from the line items (`qty × name`, comma
 * separated) plus an optional trimmed extra note, joined with " — ".
 * Returns null when both are blank; the result is capped at 300 characters.
 */
fun composeItemDescription(items: List<DeliveryItem>, extra: String?): String? {
    val line = items.joinToString(", ") { "${it.qty} × ${it.product.name.orEmpty().trim()}" }
        .takeIf { it.isNotBlank() }
    val note = extra?.trim().orEmpty().takeIf { it.isNotBlank() }
    val full = listOfNotNull(line, note).joinToString(" — ").takeIf { it.isNotBlank() }
    // The note is joined last, so the 300-character cap cuts it before the item list.
    return full?.take(300)
}

/** Maximum number of picker suggestions. */
const val PICKER_MATCH_CAP = 100

// Payment status polling: number of attempts and the interval between them.
private const val PAYMENT_POLL_ATTEMPTS = 100
/**
 * 100 attempts at 3000 ms each give up after about 300 seconds.
 */
private const val PAYMENT_POLL_INTERVAL_MS = 3000L

/**
 * Match [products] against the picker [query]: case-insensitive name match,
 * ordered by [todayKey] when given, capped at [PICKER_MATCH_CAP].
 */
fun filterProductsForPicker(
    products: List<ApiProduct>,
    query: String,
    todayKey: String? = null,
): List<ApiProduct> {
    val q = query.trim()
    // A blank query trims to "", which every name contains, so all products match.
    val matched = products.filter { it.name.orEmpty().contains(q, ignoreCase = true) }
    val ordered = todayKey?.let { day -> matched.sortedWith(MenuWindow.daySortComparator(day) { it.toMenuItem() }) }
        ?: matched
    // Capped after sorting, so the day order decides which matches are kept.
    return ordered.take(PICKER_MATCH_CAP)
}

/** Total item count of a dispatch — the sum of item qty, floored at 1. */
fun carrierItemCount(items: List<DeliveryItem>): Int = max(1, items.sumOf { it.qty })

/**
 * Owns the merchant's carrier-delivery workspace: active runs, rider
 * availability, saved presets, the credit balance and delivery zones, and the
 * dispatch calls (create / cancel / save presets) with their refresh
 * choreography.
 */
class DeliveriesViewModel(
    private val repo: MerchantRepository,
    private val moshi: Moshi,
    private val sessions: SessionManager,
    private val localPresets: LocalPresetStore,
) : ViewModel() {
    private val _ui = MutableStateFlow(DeliveriesUiState())
    val ui: StateFlow<DeliveriesUiState> = _ui

    init {
        // Loads at once when a session exists; otherwise resets the state.
        refresh()
    }

    fun isSignedIn(): Boolean = sessions.current != null

    fun isDailyVendor(): Boolean =
        sessions.current?.profile?.vendor_type == "restaurant_daily"

    fun refresh() {
        if (sessions.current == null) {
            // Signed out, every field goes back to its default, so presets, credit and runs are
            // cleared.
            _ui.value = DeliveriesUiState(loading = false, refreshing = false)
            return
        }
        // Skips a new refresh while one is still running.
        if (_ui.value.refreshing) return
        viewModelScope.launch { refreshSync() }
    }

    private suspend fun refreshSync() {
        _ui.update { it.copy(refreshing = true) }
        try {
            // Only carrier-fulfilled dispatches belong on this tab.
            val active = repo.activeDispatches().filter { it.kind == "carrier" }
            val riders = try { repo.riders() } catch (e: Exception) { emptyList() }
            val presets = try { repo.dispatchPresets() } catch (e: Exception) { emptyList() }
            // Credit and zones are optional; a failed fetch leaves them null.
            val credit = try { repo.credit() } catch (e: Exception) { null }
            val zones = try { repo.deliveryZone() } catch (e: Exception) { null }
            _ui.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    activeDispatches = active,
                    riders = riders,
                    error = null,
                    presets = presets,
                    credit = credit,
                    deliveryZones = zones,
                )
            }
            // Runs after the server presets are stored, so the name check inside sees the list
            // fetched just now. Every successful refresh starts it again in its own coroutine.
            migrateLocalPresets()
        } catch (e: Exception) {
            _ui.update {
                it.copy(loading = false, refreshing = false, error = ErrorMessages.forThrowable(e, moshi))
            }
        }
    }

    /// Uploads the vendor's on-device presets to the server. A local preset
    /// is removed once it is on the server; one whose upload fails stays
    /// local and is retried on the next refresh.
    private fun migrateLocalPresets() {
        viewModelScope.launch {
            val legacy = localPresets.presets.first().items
            if (legacy.isEmpty()) return@launch
            // Names match case-insensitively: a local "Home" counts as already on the server when
            // "home" is there.
            val nameSet = _ui.value.presets.map { it.name.lowercase() }.toSet()
            val migrated = mutableListOf<SavedDispatch>()
            for (preset in legacy) {
                if (preset.name.lowercase() in nameSet) {
                    // Already on the server — just clear the local copy.
                    migrated += preset
                    continue
                }
                try {
                    repo.upsertDispatchPreset(preset)
                    migrated += preset
                } catch (e: Exception) {
                }
            }
            // Local copies are removed only after the loop, and only for presets in migrated;
            // failed uploads stay local.
            migrated.forEach { localPresets.remove(it.name) }
            // Re-fetch so the newly-synced presets appear in the list.
            if (migrated.isNotEmpty()) {
                // If this re-fetch fails, the list from the refresh stays as it is.
                val refreshedList = try { repo.dispatchPresets() } catch (e: Exception) { null }
                if (refreshedList != null) {
                    _ui.update { it.copy(presets = refreshedList) }
                }
            }
        }
    }

    fun loadProducts() {
        if (_ui.value.productsLoading || sessions.current == null) return
        _ui.update { it.copy(productsLoading = true) }
        viewModelScope.launch {
            val fetched = try { repo.products() } catch (e: Exception) { null }
            _ui.update {
                // A failed fetch keeps the products already loaded.
                it.copy(products = fetched ?: it.products, productsLoading = false)
            }
        }
    }

    fun createJob(
        dropLat: Double,
        dropLng: Double,
        dropLabel: String?,
        dropPhone: String?,
        dropAddress: String?,
        itemDescription: String,
        riderId: Long,
        note: String?,
        itemCount: Int,
        paymentMethod: String,
        onDone: (String?) -> Unit = {},
    ) {
        // Blocks a second submit while a create is in flight.
        if (_ui.value.creating) return
        _ui.update { it.copy(creating = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                val r = repo.createCarrierJob(
                    dropLat = dropLat,
                    dropLng = dropLng,
                    dropLabel = dropLabel,
                    dropPhone = dropPhone,
                    dropAddress = dropAddress,
                    itemDescription = itemDescription,
                    itemCount = itemCount,
                    riderId = riderId,
                    note = note,
                    paymentMethod = paymentMethod,
                )
                // Not awaiting an online payment: the dispatch is already live.
                if (!r.isPendingPayment || r.checkout_url.isNullOrBlank() || r.transaction_id.isNullOrBlank()) {
                    // refresh() only starts the reload, so onDone runs before the list is updated.
                    refresh()
                    _ui.update { it.copy(creating = false) }
                    onDone(null)
                    return@launch
                }
                // Pending payment: show the checkout and poll the transaction.
                _ui.update {
                    it.copy(
                        creating = false,
                        payment = DispatchPayment(
                            jobId = r.id,
                            transactionId = r.transaction_id ?: "",
                            checkoutUrl = r.checkout_url ?: "",
                            feeAmount = r.fee_amount ?: 0L,
                        ),
                    )
                }
                pollPayment(r.transaction_id)
                // Signals that the job was created, not that it was paid; polling goes on after
                // this returns.
                onDone(null)
            } catch (e: Exception) {
                _ui.update { it.copy(creating = false) }
                onDone(ErrorMessages.forThrowable(e, moshi))
            }
        }
    }

    private var paymentPoll: Job? = null

    /** Polls the transaction status every 3s, up to 100 times (~5 min). */
    private fun pollPayment(transactionId: String) {
        // Only one poll runs at a time; a new payment replaces the previous poll.
        paymentPoll?.cancel()
        paymentPoll = viewModelScope.launch {
            // Each poll waits before checking, so the first check comes 3 s after checkout opens:
            // 100 × 3 s = 300 s in all. An unknown status or a failed fetch just keeps polling.
            repeat(PAYMENT_POLL_ATTEMPTS) {
                delay(PAYMENT_POLL_INTERVAL_MS)
                val status = try { repo.transactionStatus(transactionId) } catch (e: Exception) { null }
                when (status) {
                    "completed" -> {
                        // Called directly rather than through refresh(), so it skips the
                        // refreshing guard and finishes reloading before the notice is shown.
                        refreshSync()
                        _ui.update {
                            it.copy(payment = null, notice = "Payment received — the rider has the delivery.")
                        }
                        return@launch
                    }
                    "expired", "failed", "cancelled" -> {
                        refreshSync()
                        _ui.update {
                            it.copy(payment = null, error = "The MMG payment didn't go through — nothing was dispatched.")
                        }
                        return@launch
                    }
                }
            }
            // After 100 polls with no final status, the checkout is closed with no notice or error
            // set.
            refreshSync()
            _ui.update { it.copy(payment = null) }
        }
    }

    fun cancelPayment() {
        val p = _ui.value.payment ?: return
        // Stopped first so a late "completed" status can't show success after the user cancelled.
        paymentPoll?.cancel()
        paymentPoll = null
        _ui.update { it.copy(payment = null) }
        viewModelScope.launch {
            // A failed cancel is ignored; the refresh shows the server's state.
            try {
                repo.cancelDispatch(p.jobId)
            } catch (e: Exception) {
            }
            refreshSync()
            _ui.update { it.copy(notice = "Payment cancelled — the delivery was not dispatched.") }
        }
    }

    /**
     * Create/update a named preset on the server and put it at the top of
     * the list. The saved name is surfaced in [DeliveriesUiState.notice].
     */
    fun savePreset(preset: SavedDispatch) {
        // Saving is ignored while a job is being created.
        if (_ui.value.creating) return
        viewModelScope.launch {
            try {
                val saved = repo.upsertDispatchPreset(preset)
                _ui.update {
                    it.copy(
                        presets = listOf(saved) + it.presets.filterNot { p -> p.id == saved.id },
                        notice = "Saved \"${saved.name}\" for reuse",
                    )
                }
            } catch (e: Exception) {
                _ui.update { s -> s.copy(error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    /** Drop a preset from the server + UI list. */
    fun deletePreset(presetId: Long) {
        viewModelScope.launch {
            try {
                repo.deleteDispatchPreset(presetId)
                // The row is removed only after the server delete succeeds.
                _ui.update { s -> s.copy(presets = s.presets.filterNot { p -> p.id == presetId }) }
            } catch (e: Exception) {
                _ui.update { s -> s.copy(error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    fun cancelJob(jobId: Long) {
        // Only one cancel runs at a time; busyJobId also marks the row being cancelled.
        if (_ui.value.busyJobId != null) return
        _ui.update { it.copy(busyJobId = jobId) }
        viewModelScope.launch {
            val err = try {
                repo.cancelDispatch(jobId)
                // Not awaited: busyJobId is cleared before the list reloads.
                refresh()
                null
            } catch (e: Exception) {
                ErrorMessages.forThrowable(e, moshi)
            }
            _ui.update { it.copy(busyJobId = null) }
            // A successful cancel leaves any earlier error in place.
            if (err != null) _ui.update { it.copy(error = err) }
        }
    }
}
