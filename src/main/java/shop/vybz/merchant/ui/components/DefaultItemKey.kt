package shop.vybz.merchant.ui.components

// Items declare no content type.
private class DefaultItemKey(private val items: List<Any?>) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // The lookup still throws on an out-of-range index; null is always returned.
        items[p1]
        return null
    }
}
