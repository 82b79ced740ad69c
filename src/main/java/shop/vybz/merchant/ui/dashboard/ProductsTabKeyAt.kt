package shop.vybz.merchant.ui.dashboard

// Maps a list index to the key of the item at that index.
internal class ProductsTabKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key function receives the item at this index, not the index itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
