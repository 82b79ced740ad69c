package shop.vybz.merchant.ui.components

import shop.vybz.merchant.data.model.ProductMedia

/**
 * Adapts an (index, item) key function to an index-only key lookup.
 */
class ItemKeyFunction(
    private val key: (Int, ProductMedia) -> Any,
    private val items: List<ProductMedia>
) : (Int) -> Any {
    /**
     * Reads the item on each call. Throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
