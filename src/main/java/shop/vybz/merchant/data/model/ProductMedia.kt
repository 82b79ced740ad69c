package shop.vybz.merchant.data.model

/** One photo or video of a local product, kept as the URI string it was picked or captured at. */
data class ProductMedia(
    val uriString: String,
    val isVideo: Boolean = false
)
