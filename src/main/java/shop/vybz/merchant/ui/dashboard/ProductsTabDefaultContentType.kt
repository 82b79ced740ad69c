package shop.vybz.merchant.ui.dashboard

// Default content type: null for every item.
internal object ProductsTabDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all rows are treated alike.
     */
    override fun invoke(item: Any?): Nothing? = null
}
