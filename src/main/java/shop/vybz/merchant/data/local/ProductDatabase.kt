package shop.vybz.merchant.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import shop.vybz.merchant.data.model.MediaConverters
import shop.vybz.merchant.data.model.ProductItem

@Database(entities = [ProductItem::class], version = 1, exportSchema = false)
@TypeConverters(MediaConverters::class)
abstract class ProductDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao

    companion object {
        @Volatile
        private var instance: ProductDatabase? = null

        fun getInstance(context: Context): ProductDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ProductDatabase::class.java,
                    "vybz_inventory.db"
                ).build().also { instance = it }
            }
    }
}
