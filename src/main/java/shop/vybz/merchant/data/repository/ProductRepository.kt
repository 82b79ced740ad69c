/*
 * Forwards each catalog read and write unchanged to the DAO it is given. Lookups return whatever
 * the DAO returns, and the write and count methods are suspend functions that must be called from
 * a coroutine.
 */
package shop.vybz.merchant.data.repository

import kotlinx.coroutines.flow.Flow
import shop.vybz.merchant.data.local.ProductDao
import shop.vybz.merchant.data.model.ProductItem

/**
 * Repository for the merchant's locally-managed product catalog. Thin
 * wrapper over [ProductDao].
 */
class ProductRepository(private val productDao: ProductDao) {
    /**
     * This is read once when the repository is built, so all collectors share the same flow
     * instance.
     */
    val allProducts: Flow<List<ProductItem>> = productDao.getAllProducts()

    fun getProductById(id: Long) = productDao.getProductById(id)

    suspend fun insertProduct(product: ProductItem) = productDao.insertProduct(product)

    suspend fun updateProduct(product: ProductItem) = productDao.updateProduct(product)

    suspend fun deleteProduct(product: ProductItem) = productDao.deleteProduct(product)

    suspend fun deleteProductById(id: Long) = productDao.deleteProductById(id)

    suspend fun updateStock(id: Long, newStock: Int) = productDao.updateStock(id, newStock)

    suspend fun getProductCount(): Int = productDao.getProductCount()
}
