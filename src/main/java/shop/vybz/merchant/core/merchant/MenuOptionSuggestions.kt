/*
 * Holds two lists of dish options, each empty unless given.
 */
package shop.vybz.merchant.core.merchant

data class MenuOptionSuggestions(
    val serveWith: List<DishOption> = emptyList(),
    val sides: List<DishOption> = emptyList(),
)
