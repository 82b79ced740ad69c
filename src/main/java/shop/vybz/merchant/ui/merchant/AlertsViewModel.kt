package shop.vybz.merchant.ui.merchant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import shop.vybz.merchant.core.alerts.AlertEvent
import shop.vybz.merchant.core.alerts.AlertPoster
import shop.vybz.merchant.core.alerts.AlertsRepository
import shop.vybz.merchant.core.alerts.AlertsStateStore
import shop.vybz.merchant.core.merchant.MerchantApi
import shop.vybz.merchant.util.Format

/**
 * Drives the alerts tab. Polls for new alert events via [AlertsRepository], updates the
 * tab badge + last-alert line, and hands any new events to [AlertPoster].
 *
 * It polls once on start and then every [FOREGROUND_INTERVAL_MS] while the tab is on
 * screen; [setResumed] lets the screen poll immediately whenever the merchant returns
 * to the tab. The unseen badge resets when the tab is opened.
 */
class AlertsViewModel(
    application: Application,
    api: MerchantApi,
    store: AlertsStateStore,
    private val poster: AlertPoster,
) : AndroidViewModel(application) {

    private val repo = AlertsRepository(api, store)
    private val _ui = MutableStateFlow(AlertsUiState())
    val ui: StateFlow<AlertsUiState> = _ui

    /** Whether the Alerts screen is currently visible (the merchant is looking at it). */
    @Volatile private var resumed: Boolean = true
    private var started = false

    /** Start the recurring poll loop (idempotent). Call once after the session is set. */
    fun start() {
        // Later calls return here, so start launches one poll loop per view model.
        if (started) return
        started = true
        viewModelScope.launch {
            pollOnce()
            while (isActive) {
                delay(FOREGROUND_INTERVAL_MS)
                // resumed starts true, so ticks poll until setResumed(false); hidden ticks still
                // wait out the delay but skip the poll.
                if (resumed) pollOnce()
            }
        }
    }

    /** The merchant opened or left the Alerts screen. Returning polls right away so any
     * new orders show up immediately instead of waiting out the poll interval. */
    fun setResumed(value: Boolean) {
        resumed = value
        // This poll runs in its own coroutine, apart from the loop's timer.
        if (value) viewModelScope.launch { pollOnce() }
    }

    /** Reset the tab badge and last-alert line (called when the merchant opens the Alerts tab). */
    fun clearUnseen() {
        _ui.update { it.copy(unseenOrders = 0, lastBanner = null) }
    }

    private suspend fun pollOnce() {
        // Failures are ignored; the next poll tries again.
        val newEvents = try { repo.poll() } catch (e: Exception) { return }
        try {
            // Example: unseen 2 plus [NewOrders, LowStock, NewOrders] gives 4 and the last event's
            // banner; an empty batch keeps the old banner but still stamps lastCheckedAt.
            _ui.update { s ->
                s.copy(
                    unseenOrders = s.unseenOrders + newEvents.count { it is AlertEvent.NewOrders },
                    lastBanner = newEvents.lastOrNull()?.let { e -> bannerLine(e) } ?: s.lastBanner,
                    lastCheckedAt = System.currentTimeMillis(),
                )
            }
            // The poster gets only non-empty batches, after the state has been updated.
            if (newEvents.isNotEmpty()) poster.post(newEvents)
        } catch (e: Exception) {
        }
    }

    companion object {
        const val FOREGROUND_INTERVAL_MS = 60_000L
    }
}

/**
 * takeLast(6) keeps a shorter id whole; a stock of zero or below reads as out of stock.
 */
private fun bannerLine(event: AlertEvent): String = when (event) {
    is AlertEvent.NewOrders ->
        "New order …${event.transactionId.takeLast(6)} — ${event.itemCount} item(s), ${Format.money(event.total)}"
    is AlertEvent.LowStock ->
        if (event.stock <= 0) "Out of stock: ${event.productName}"
        else "Low stock: ${event.productName} (${event.stock} left)"
}
