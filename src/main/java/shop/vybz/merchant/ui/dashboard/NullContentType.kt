package shop.vybz.merchant.ui.dashboard

/** No content-type reuse hints for order cards. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * A null type lets every order card share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
