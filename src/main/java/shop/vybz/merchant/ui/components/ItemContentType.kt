package shop.vybz.merchant.ui.components

import shop.vybz.merchant.data.model.ProductMedia

/**
 * A null content type for every index makes all rows one type, so any row can reuse another's
 * composition.
 */
class ItemContentType(private val items: List<ProductMedia>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read for its index check; every item shares the same content type
        items[index]
        return null
    }
}
