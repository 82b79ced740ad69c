package shop.vybz.merchant.ui.components

/**
 * Pairs each index with its item for the caller's key; an out-of-range index throws.
 */
internal class ProvidedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
