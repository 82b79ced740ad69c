package shop.vybz.merchant.core.delivery

import kotlin.math.roundToInt

/**
 * Soft informational text under the rider picker. Pure; joins the distance
 * (when known) and the rider's active job count (when non-zero), or returns
 * null when neither is available.
 */
object RiderSuggestion {
    fun label(activeJobs: Int?, distanceMiles: Double?): String? {
        // Below 10 miles one decimal is kept (3.26 gives "3.3"); from 10 up it rounds to whole
        // miles (12.6 gives "13").
        val distance = distanceMiles?.let { d ->
            val value = if (d < 10) {
                "%.1f".format(d)
            } else {
                d.roundToInt().toString()
            }
            "~$value mi away"
        }

        val jobs = when {
            // Zero jobs is handled like unknown, so an idle rider shows no job text.
            activeJobs == null || activeJobs == 0 -> null
            activeJobs == 1 -> "1 stop in hand"
            else -> "$activeJobs stops in hand"
        }

        val text = listOfNotNull(distance, jobs).joinToString(" · ")
        return text.ifBlank { null }
    }
}
