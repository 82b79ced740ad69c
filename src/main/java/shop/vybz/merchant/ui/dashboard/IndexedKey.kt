package shop.vybz.merchant.ui.dashboard

/** Maps a list index to the item's [LazyColumn] key. */
internal class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
