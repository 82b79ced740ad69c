package shop.vybz.merchant.ui.credit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import shop.vybz.merchant.core.merchant.MerchantRepository
import shop.vybz.merchant.core.network.ErrorMessages
import shop.vybz.merchant.ui.merchant.DispatchPayment

/**
 * State holder for the credit screen. The user buys dispatch credit
 * packages with MMG: requesting a top-up opens a checkout, after which
 * the transaction status is polled and the balance refreshed when it
 * completes.
 */
class CreditViewModel(
    private val repo: MerchantRepository,
    private val moshi: Moshi,
) : ViewModel() {

    private val _ui = MutableStateFlow(CreditUiState())
    val ui: StateFlow<CreditUiState> = _ui

    // MMG credit-topup payment polling.
    private var paymentPoll: Job? = null

    fun refresh() {
        // Skips while a refresh is in flight; refreshSync clears the flag on success and on
        // failure.
        if (_ui.value.refreshing) return
        _ui.update { it.copy(refreshing = true) }
        viewModelScope.launch { refreshSync() }
    }

    private suspend fun refreshSync() {
        try {
            val c = repo.credit()
            _ui.update { it.copy(loading = false, refreshing = false, credit = c, error = null) }
        } catch (e: Exception) {
            // A cancelled poll stops here, so it can't overwrite what dismissPayment showed.
            if (e is CancellationException) throw e
            _ui.update {
                it.copy(loading = false, refreshing = false,
                    error = ErrorMessages.forThrowable(e, moshi))
            }
        }
    }

    /** Start an MMG top-up for one of the fixed packages, then poll
     *  the transaction until it settles. */
    fun startTopup(amount: Long) {
        val s = _ui.value
        // Rejects a second top-up while a checkout request runs or a payment is still open, and
        // any amount outside CREDIT_PACKAGES.
        if (s.busy || s.payment != null || amount !in CREDIT_PACKAGES) return
        _ui.update { it.copy(busy = true, error = null, info = null) }
        viewModelScope.launch {
            try {
                val data = repo.creditTopupCheckout(amount)
                _ui.update {
                    it.copy(
                        busy = false,
                        payment = DispatchPayment(
                            0L,
                            data.transaction_id ?: "",
                            data.checkout_url ?: "",
                            data.amount,
                        ),
                    )
                }
                pollPayment(data.transaction_id ?: "")
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, moshi)) }
            }
        }
    }

    private fun pollPayment(transactionId: String) {
        // Cancels any earlier poll so only one job updates payment at a time.
        paymentPoll?.cancel()
        paymentPoll = viewModelScope.launch {
            var ticks = 0
            while (ticks < PAYMENT_POLL_ATTEMPTS) {
                // Waits before each check, so the first status request comes 3 s after checkout
                // opens.
                delay(PAYMENT_POLL_INTERVAL_MS)
                // A failed status request yields null and, like any unlisted status, just counts a
                // tick and keeps polling.
                val status = try { repo.transactionStatus(transactionId) } catch (e: Exception) { null }
                when (status) {
                    "completed" -> {
                        // Balance is refreshed before payment is cleared, so new top-ups stay
                        // blocked until it lands.
                        refreshSync() // pick up the newly credited balance
                        _ui.update {
                            it.copy(payment = null, info = "Top-up complete — your balance is updated.")
                        }
                        return@launch
                    }
                    "failed", "expired", "cancelled" -> {
                        refreshSync()
                        _ui.update { it.copy(payment = null, error = "The MMG payment didn't go through — no credit was added.") }
                        return@launch
                    }
                }
                ticks++
            }
            // Polling gave up; pull the latest balance anyway.
            refreshSync()
            // Timing out sets neither info nor error.
            _ui.update { it.copy(payment = null) }
        }
    }

    fun dismissPayment() {
        // Stops polling; clearing payment lets startTopup accept a new package.
        paymentPoll?.cancel()
        paymentPoll = null
        _ui.update { it.copy(payment = null, info = "Payment window closed — if you complete the MMG payment later, the credit still lands.") }
    }
}

/**
 * At 3,000 ms between attempts, 100 attempts cap polling at about 300 seconds.
 */
private const val PAYMENT_POLL_ATTEMPTS = 100
private const val PAYMENT_POLL_INTERVAL_MS = 3_000L

/** Predefined top-up packages. */
val CREDIT_PACKAGES = listOf(1000L, 5000L, 10000L, 20000L)
