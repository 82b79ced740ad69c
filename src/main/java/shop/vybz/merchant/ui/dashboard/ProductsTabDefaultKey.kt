package shop.vybz.merchant.ui.dashboard

// Default content type: null for every item.
internal object ProductsTabDefaultKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all rows are treated alike.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
