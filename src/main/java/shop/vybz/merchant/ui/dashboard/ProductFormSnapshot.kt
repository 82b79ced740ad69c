/*
 * Holds the product editor's field values as strings, flags and lists, built by one factory from
 * an existing product or from defaults when there is none. Because it is a data class, two
 * snapshots with the same field values compare equal.
 */
package shop.vybz.merchant.ui.dashboard

import shop.vybz.merchant.core.merchant.DishOption
import shop.vybz.merchant.core.network.ApiCategory
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.MenuWindow

internal data class ProductFormSnapshot(
    val name: String,
    val price: String,
    val stock: String,
    val description: String,
    val category: String,
    val taxIncluded: Boolean,
    val zeroRated: Boolean,
    val hasImage: Boolean,
    val pendingPhoto: Boolean,
    val menuSection: String,
    val selectedDays: Set<String>,
    val servingStart: String,
    val servingEnd: String,
    val halfPrice: String,
    val serveWith: List<DishOption>,
    val sides: List<DishOption>
) {

    companion object {
        /**
         * With a null product and categories [A, B], the result has category A's id, stock "0",
         * every day in MenuWindow.DAYS selected and empty text fields. With no categories,
         * category becomes "". pendingPhoto always starts false. In each dish option, a null name
         * or description becomes "", while image_url and r2_key pass through as they are.
         */
        fun of(
            product: ApiProduct?,
            categories: List<ApiCategory>
        ): ProductFormSnapshot = ProductFormSnapshot(
            name = product?.name ?: "",
            price = product?.price?.toString() ?: "",
            stock = product?.stock_count?.toString() ?: "0",
            description = product?.description ?: "",
            category = product?.category ?: categories.firstOrNull()?.id.orEmpty(),
            taxIncluded = product?.tax_included ?: false,
            zeroRated = product?.zero_rated ?: false,
            hasImage = product?.image_url != null,
            pendingPhoto = false,
            menuSection = product?.menu_section ?: "",
            selectedDays = product?.menu_days?.toSet() ?: MenuWindow.DAYS.toSet(),
            servingStart = product?.menu_times?.start ?: "",
            servingEnd = product?.menu_times?.end ?: "",
            halfPrice = product?.half_price?.toString() ?: "",
            serveWith = (product?.menu_options?.serve_with ?: emptyList()).map { o ->
                DishOption(o.name ?: "", o.description ?: "", o.image_url, o.r2_key)
            },
            sides = (product?.menu_options?.sides ?: emptyList()).map { o ->
                DishOption(o.name ?: "", o.description ?: "", o.image_url, o.r2_key)
            }
        )
    }
}
