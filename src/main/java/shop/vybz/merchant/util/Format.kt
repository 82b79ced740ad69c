/*
 * Renders whole-dollar Long amounts with US comma grouping, whatever the device locale.
 */
package shop.vybz.merchant.util

import java.util.Locale

object Format {
    /** Whole-dollar amount with thousands separators: 1500 -> "$1,500". */
    fun money(amount: Long): String = "$" + String.format(Locale.US, "%,d", amount)
}
