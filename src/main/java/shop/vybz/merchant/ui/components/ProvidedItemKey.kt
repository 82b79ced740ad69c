/*
 * Turns an (index, item) key function into an index-only one by passing it items[index].
 */
package shop.vybz.merchant.ui.components

internal class ProvidedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
