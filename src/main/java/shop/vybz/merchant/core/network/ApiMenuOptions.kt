/*
 * Groups two lists of dish options, each empty by default, and reports when both are empty.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiMenuOptions(
    val serve_with: List<ApiDishOption> = emptyList(),
    val sides: List<ApiDishOption> = emptyList(),
) {
    val isEmpty: Boolean
        get() = serve_with.isEmpty() && sides.isEmpty()
}
