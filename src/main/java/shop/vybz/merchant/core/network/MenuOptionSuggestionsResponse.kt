package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Suggested dish options, split into serve-with and side suggestions.
 * Each field is a list of [ApiDishOption]-shaped suggestions.
 */
@JsonClass(generateAdapter = true)
data class MenuOptionSuggestionsResponse(
    val serve_with: List<ApiDishOption> = emptyList(),
    val sides: List<ApiDishOption> = emptyList(),
)
