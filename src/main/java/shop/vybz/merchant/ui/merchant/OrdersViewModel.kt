package shop.vybz.merchant.ui.merchant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.network.ErrorMessages

/**
 * Drives the Orders tab: loads sales via [MerchantRepository], lets the merchant
 * page for older orders, and applies fulfilment steps, swapping in the server's
 * confirmed sale copy when each call returns.
 */
class OrdersViewModel(
    private val repo: MerchantRepository,
    private val moshi: Moshi,
) : ViewModel() {

    private val _ui = MutableStateFlow(OrdersUiState())
    val ui: StateFlow<OrdersUiState> = _ui

    /** Poll handle for an in-flight MMG dispatch payment;
     *  cancelled if the merchant backs out or a new dispatch starts. */
    private var paymentPoll: Job? = null

    /** Load (or reload) the first page of sales, plus the open cancellations,
     *  active dispatches, delivery credit and delivery zone. */
    fun refresh() {
        if (_ui.value.loading) return
        viewModelScope.launch { refreshSync() }
    }

    private suspend fun refreshSync() {
        val filter = _ui.value.filter
        _ui.update { it.copy(loading = true, error = null) }
        try {
            // Only a failure of the first sales page fails the whole load.
            val page = repo.sales(page = 1, deliveryStatus = filter)
            // Best-effort side feeds: a failed one degrades to empty/absent,
            // never to a load failure.
            val cancellations = try { repo.openCancellations() } catch (e: Exception) { emptyList() }
            val dispatches = try { repo.activeDispatches() } catch (e: Exception) { emptyList() }
            val credit = try { repo.credit() } catch (e: Exception) { null }
            val deliveryZone = try { repo.deliveryZone() } catch (e: Exception) { null }
            // A reload replaces the sales list and resets paging to page 1.
            _ui.update {
                it.copy(
                    loading = false,
                    sales = page.sales,
                    summary = page.summary,
                    deliveryStatuses = page.delivery_statuses,
                    page = 1,
                    pages = page.pages,
                    total = page.total,
                    cancellations = cancellations,
                    dispatches = dispatches,
                    credit = credit,
                    deliveryZone = deliveryZone,
                )
            }
        } catch (e: Exception) {
            _ui.update { it.copy(loading = false, error = ErrorMessages.forThrowable(e, moshi)) }
        }
        // A filter picked while this load ran gets a load of its own.
        if (_ui.value.filter != filter) refreshSync()
    }

    /** Apply a status filter and reload. */
    fun setFilter(filter: String?) {
        // Choosing the filter already in use does not reload.
        if (_ui.value.filter == filter) return
        _ui.update { it.copy(filter = filter) }
        refresh()
    }

    /** Fetch and append the next page, if any. */
    fun loadMore() {
        val current = _ui.value
        // Stops when a page or full load is in flight, or the last page is loaded. For example,
        // page 3 of 3 fetches nothing.
        if (current.loadingMore || current.loading || current.page >= current.pages) return
        _ui.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = repo.sales(page = current.page + 1, deliveryStatus = current.filter)
                _ui.update {
                    it.copy(
                        loadingMore = false,
                        sales = it.sales + page.sales,
                        page = current.page + 1,
                        pages = page.pages,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(loadingMore = false, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    /**
     * Apply the next fulfilment [status] to a sale, swapping in the server's
     * confirmed sale copy. busySaleId guards against double-tap; only one update
     * runs at a time.
     */
    fun updateSaleStatus(saleId: Long, status: String, trackingNumber: String?) {
        updateOrderStatus(listOf(saleId), status, trackingNumber)
    }

    /** Apply bulk fulfilment: one update per sale, serialized, each
     *  returning its own confirmed copy that swaps in individually (a
     *  partial success keeps its confirmed sales; the first error
     *  reports).
     *  The dispatch [trackingNumber] (if any) rides on each update. */
    fun updateOrderStatus(saleIds: List<Long>, status: String, trackingNumber: String?) {
        if (_ui.value.busySaleId != null) return
        // An empty saleIds throws NoSuchElementException here, before any state changes. For bulk
        // updates the busy marker is the first id only.
        _ui.update { it.copy(error = null, busySaleId = saleIds.first()) }
        viewModelScope.launch {
            try {
                // Sales are updated one at a time. The first failure stops the loop, and sales
                // already confirmed keep their server copy.
                for (saleId in saleIds) {
                    val confirmed = repo.updateSaleStatus(saleId, status, trackingNumber)
                    _ui.update {
                        // A confirmed sale is swapped in by id. One not in the current list is not
                        // added.
                        it.copy(sales = it.sales.map { s -> if (s.id == confirmed.id) confirmed else s })
                    }
                }
                _ui.update { it.copy(busySaleId = null) }
            } catch (e: Exception) {
                _ui.update { it.copy(error = ErrorMessages.forThrowable(e, moshi), busySaleId = null) }
            }
        }
    }

    /** Load the rider roster (best-effort; a failure keeps the previous list). */
    fun loadRiders(transactionId: String? = null) {
        if (_ui.value.ridersLoading) return
        _ui.update { it.copy(ridersLoading = true) }
        viewModelScope.launch {
            // Null marks a failed fetch, so the previous roster is kept. A successful empty list
            // replaces it.
            val riders = try { repo.riders(transactionId) } catch (e: Exception) { null }
            _ui.update { it.copy(riders = riders ?: it.riders, ridersLoading = false) }
        }
    }

    /** Request the rider [riderId] for [transactionId]. When the server answers with a
     *  pending payment, this stores a [DispatchPayment], starts a background poll for
     *  the confirmation and calls [onDone] with null; otherwise it refreshes the feed
     *  and calls [onDone] with null. On failure [onDone] receives the error message. */
    fun dispatchOrder(
        transactionId: String,
        dropMode: String,
        dropLat: Double?,
        dropLng: Double?,
        riderId: Long,
        note: String?,
        paymentMethod: String,
        onDone: (String?) -> Unit,
    ) {
        if (_ui.value.dispatchBusy) return
        _ui.update { it.copy(error = null, message = null, dispatchBusy = true) }
        viewModelScope.launch {
            try {
                val dispatch = repo.dispatchOrder(
                    transactionId = transactionId,
                    dropMode = dropMode,
                    dropLat = dropLat,
                    dropLng = dropLng,
                    riderId = riderId,
                    note = note,
                    paymentMethod = paymentMethod,
                )
                // Pending payment: hand the checkout to the payment UI and
                // poll for the server-side confirmation.
                if (dispatch.isPendingPayment && !dispatch.checkout_url.isNullOrBlank() &&
                    !dispatch.transaction_id.isNullOrBlank()
                ) {
                    _ui.update {
                        it.copy(
                            dispatchBusy = false,
                            payment = DispatchPayment(
                                jobId = dispatch.id,
                                transactionId = dispatch.transaction_id ?: "",
                                checkoutUrl = dispatch.checkout_url ?: "",
                                feeAmount = dispatch.fee_amount ?: 0L,
                            ),
                        )
                    }
                    pollPayment(dispatch.transaction_id)
                    onDone(null)
                    return@launch
                }
                // refresh() launches its own coroutine and returns at once, so dispatchBusy clears
                // and onDone fires before the feed reloads.
                refresh()
                _ui.update { it.copy(dispatchBusy = false) }
                onDone(null)
            } catch (e: Exception) {
                _ui.update { it.copy(dispatchBusy = false) }
                onDone(ErrorMessages.forThrowable(e, moshi))
            }
        }
    }

    /**
     * Poll the transaction's state every 3 seconds, up to 100 times
     * (about 5 minutes), while a dispatch payment waits. Errors from
     * the status call are treated as "still pending".
     */
    private fun pollPayment(transactionId: String) {
        // Only one poll runs at a time; starting a new dispatch payment stops the previous poll.
        paymentPoll?.cancel()
        paymentPoll = viewModelScope.launch {
            // The first check runs 3 s after dispatch, and the last at about 100 × 3 s = 300 s,
            // roughly 5 minutes.
            repeat(PAYMENT_POLL_ATTEMPTS) {
                delay(PAYMENT_POLL_INTERVAL_MS)
                // A null from a failed call, or any status not listed below, falls through and
                // keeps polling.
                when (try { repo.transactionStatus(transactionId) } catch (e: Exception) { null }) {
                    "completed" -> {
                        // Paid — pull the feed.
                        refreshSync()
                        _ui.update {
                            it.copy(
                                payment = null,
                                message = "Payment received — the rider has the delivery.",
                            )
                        }
                        return@launch
                    }
                    "expired", "failed", "cancelled" -> {
                        refreshSync()
                        _ui.update {
                            it.copy(
                                payment = null,
                                error = "The MMG payment didn't go through — nothing was dispatched.",
                            )
                        }
                        return@launch
                    }
                }
            }
            // No settlement within the polling window — stop quietly and refresh.
            refreshSync()
            _ui.update { it.copy(payment = null) }
        }
    }

    /** Back out of the payment step: stop polling, cancel the
     *  dispatch server-side (best-effort), and refresh the feed. */
    fun cancelPayment() {
        val payment = _ui.value.payment ?: return
        // The poll is stopped before payment is cleared, so a late "completed" or "failed" result
        // cannot overwrite the cancellation message.
        paymentPoll?.cancel()
        paymentPoll = null
        _ui.update { it.copy(payment = null) }
        viewModelScope.launch {
            try {
                // The server's reply is ignored; the refresh that follows shows whatever state the
                // dispatch ended in.
                repo.cancelDispatch(payment.jobId)
            } catch (e: Exception) {
                // Ignored; the refresh below shows the server's state.
            }
            refreshSync()
            _ui.update { it.copy(message = "Payment cancelled — the delivery was not dispatched.") }
        }
    }

    /**
     * Resolve a customer cancellation request (approve or decline, with an optional
     * [note]). Busy-guarded on the resolved id and re-fetched so the list reflects the
     * settled state.
     */
    fun resolveCancellation(id: Long, approve: Boolean, note: String?) {
        if (_ui.value.busySaleId != null) return
        // This shares busySaleId with the status updates, so a cancellation and a fulfilment step
        // never run together.
        _ui.update { it.copy(error = null, busySaleId = id) }
        viewModelScope.launch {
            try {
                repo.resolveCancellation(id, approve, note)
                // busySaleId is cleared before the reload starts, because refresh() does not wait
                // for the load.
                _ui.update { it.copy(busySaleId = null) }
                refresh()
            } catch (e: Exception) {
                _ui.update { it.copy(error = ErrorMessages.forThrowable(e, moshi), busySaleId = null) }
            }
        }
    }
}
