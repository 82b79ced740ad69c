package shop.vybz.merchant.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A product of the merchant's on-device inventory; media is stored as JSON by [MediaConverters]. */
@Entity(tableName = "products")
data class ProductItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val price: Double,
    val stockCount: Int,
    val sku: String = "",
    val description: String = "",
    val category: String = "General",
    val media: List<ProductMedia> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // A getter without a backing field, so Room does not make it a column.
    val totalValue: Double get() = price * stockCount
}
