package shop.vybz.merchant.ui.deliveries

import kotlin.math.max
import shop.vybz.merchant.core.merchant.toMenuItem
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.MenuWindow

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
