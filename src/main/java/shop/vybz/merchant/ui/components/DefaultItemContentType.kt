/*
 * Supplies a LazyRow content-type lambda that gives every item the same null type.
 */
package shop.vybz.merchant.ui.components

// Items declare no content type.
internal class DefaultItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index; null is always returned.
        items[index]
        return null
    }
}
