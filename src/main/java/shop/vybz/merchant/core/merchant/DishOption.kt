package shop.vybz.merchant.core.merchant

/** A suggested option to offer alongside a dish. */
data class DishOption(
    val name: String = "",
    val description: String = "",
    val imageUrl: String? = null,
    val r2Key: String? = null,
)
