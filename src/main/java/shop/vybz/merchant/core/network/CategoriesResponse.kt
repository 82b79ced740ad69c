/*
 * Holds a categories list that defaults to empty when the key is absent.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoriesResponse(
    val categories: List<ApiCategory> = emptyList(),
)
