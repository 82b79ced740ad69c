package shop.vybz.merchant.core.merchant

import shop.vybz.merchant.core.network.ApiDishOption
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.MenuWindow

/**
 * A null name or description becomes an empty string.
 */
internal fun ApiDishOption.toDishOption() =
    DishOption(name.orEmpty(), description.orEmpty(), image_url, r2_key)

internal fun DishOption.toApiMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    if (name.isNotBlank()) map["name"] = name.trim()
    if (description.isNotBlank()) map["description"] = description.trim()
    // The image is kept only as a url and r2 key pair; either one alone is dropped.
    if (imageUrl != null && r2Key != null) {
        map["image_url"] = imageUrl
        map["r2_key"] = r2Key
    }
    return map
}

/**
 * Removes options that toApiMap would turn into an empty map.
 */
internal fun List<DishOption>.cleaned() =
    filterNot { it.name.isBlank() && it.description.isBlank() && (it.imageUrl == null || it.r2Key == null) }

/** Project an ApiProduct into the menu-day view model the MenuWindow
 *  helpers read; the time window is kept only when both ends are set. */
fun ApiProduct.toMenuItem(): MenuWindow.MenuWindowItem =
    MenuWindow.MenuItemData(
        menu_days,
        menu_times?.let { t ->
            MenuWindow.MenuTimeWindow(t.start ?: "", t.end ?: "")
                .takeIf { it.start.isNotEmpty() && it.end.isNotEmpty() }
        },
    )
