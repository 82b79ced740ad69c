package shop.vybz.merchant.ui.merchant

/**
 * What the Alerts tab shows: how many orders have come in since the merchant last
 * looked at the tab (the badge), the most recent alert line ("last alert"), and
 * when we last successfully checked.
 */
data class AlertsUiState(
    val unseenOrders: Int = 0,
    val lastBanner: String? = null,
    val lastCheckedAt: Long? = null,
)
