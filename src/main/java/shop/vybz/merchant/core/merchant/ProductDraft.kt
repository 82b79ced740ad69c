package shop.vybz.merchant.core.merchant

/**
 * A menu item in merchant form. [id] is null when the dish has none yet.
 */
data class ProductDraft(
    val id: Long? = null,
    val name: String,
    val price: Long,
    val stockCount: Int,
    val description: String = "",
    val category: String? = null,
    val imageUrl: String? = null,
    /** Image bytes waiting to be uploaded; null = no new image. */
    val pendingImageBytes: ByteArray? = null,
    val pendingImageName: String? = null,
    /** Menu section name this dish belongs to. ("" = ungrouped.) */
    val menuSection: String = "",
    /** Days the dish is served on; null when not set. */
    val menuDays: List<String>? = null,
    /** Optional daily serving window; "" = not set. */
    val servingStart: String = "",
    val servingEnd: String = "",
    /** Per-dish half-price portion; null = none. */
    val halfPrice: Long? = null,
    /** Price already includes tax. */
    val taxIncluded: Boolean = false,
    /** Dish is zero-rated for tax. */
    val zeroRated: Boolean = false,
    /** Options served with the dish. */
    val serveWith: List<DishOption> = emptyList(),
    /** Optional side dishes. */
    val sides: List<DishOption> = emptyList(),
)
