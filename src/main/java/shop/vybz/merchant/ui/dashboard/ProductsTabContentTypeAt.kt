/*
 * Maps a list index to the content type of the item there.
 */
package shop.vybz.merchant.ui.dashboard

internal class ProductsTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
