/*
 * Declares the merchant app's remote calls as suspend functions, so each call must run inside a
 * coroutine. Reads return the imported core.network types. Product and preset writes take loosely
 * typed string-keyed maps. This interface fixes no shared state and no order of calls.
 */
package shop.vybz.merchant.core.merchant

import shop.vybz.merchant.core.network.ApiCancellation
import shop.vybz.merchant.core.network.ApiCategory
import shop.vybz.merchant.core.network.ApiCredit
import shop.vybz.merchant.core.network.ApiDispatchBadge
import shop.vybz.merchant.core.network.ApiDispatchPreset
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.core.network.ApiRider
import shop.vybz.merchant.core.network.ApiSale
import shop.vybz.merchant.core.network.CreditTopupResponse
import shop.vybz.merchant.core.network.DeliveryJobResponse
import shop.vybz.merchant.core.network.MenuOptionSuggestionsResponse
import shop.vybz.merchant.core.network.SalesPage
import shop.vybz.merchant.core.network.UploadResponse

/**
 * The API calls the merchant app makes. Request / response shapes live in
 * `core.network`.
 */
interface MerchantApi {

    suspend fun categories(): List<ApiCategory>

    suspend fun vendorProducts(): List<ApiProduct>

    suspend fun deleteProduct(id: Long)

    /**
     * One call returns a single SalesPage for the given page and perPage. deliveryStatus is
     * nullable, so callers may pass none.
     */
    suspend fun sales(page: Int, perPage: Int, deliveryStatus: String?): SalesPage

    /**
     * The result is nullable, so callers must handle the case where no status string comes back.
     */
    suspend fun transactionStatus(transactionId: String): String?

    suspend fun credit(): ApiCredit

    suspend fun creditTopupCheckout(amount: Long): CreditTopupResponse

    suspend fun activeDispatches(): List<ApiDispatchBadge>

    suspend fun cancellationRequests(): List<ApiCancellation>

    /**
     * decision is a plain String, so this signature does not limit which values are allowed. note
     * may be null.
     */
    suspend fun resolveCancellation(
        id: Long,
        decision: String,
        note: String?,
    ): ApiCancellation

    /**
     * trackingNumber is optional. The call returns an ApiSale rather than Unit, so callers get a
     * record back.
     */
    suspend fun updateSaleDeliveryStatus(
        id: Long,
        status: String,
        trackingNumber: String?,
    ): ApiSale

    suspend fun dispatchPresets(): List<ApiDispatchPreset>

    /**
     * The keys and value types in payload are not checked at compile time.
     */
    suspend fun upsertDispatchPreset(payload: Map<String, Any?>): ApiDispatchPreset

    suspend fun deleteDispatchPreset(id: Long)

    suspend fun cancelDispatch(id: Long): ApiDispatchBadge

    suspend fun createProduct(payload: Map<String, Any?>): ApiProduct

    /**
     * The id is passed apart from payload, which stays as unchecked as in createProduct.
     */
    suspend fun updateProduct(id: Long, payload: Map<String, Any?>): ApiProduct

    /**
     * The whole file is held in memory as a ByteArray. kind is a free-form String.
     */
    suspend fun uploadImage(
        bytes: ByteArray,
        fileName: String,
        kind: String,
    ): UploadResponse

    suspend fun uploadVideo(bytes: ByteArray, fileName: String): UploadResponse

    /**
     * The result is nullable. Each inner list holds Doubles whose count and order this type does
     * not fix.
     */
    suspend fun deliveryZone(): List<List<Double>>?

    /** Dispatches [riderId] for an order; the drop coordinates are optional. */
    suspend fun dispatchOrder(
        transactionId: String,
        dropMode: String,
        dropLat: Double?,
        dropLng: Double?,
        riderId: Long,
        note: String?,
        paymentMethod: String?,
    ): DeliveryJobResponse

    /** Lists riders, optionally for a given transaction. */
    suspend fun riders(transactionId: String? = null): List<ApiRider>

    /**
     * Returns the network response type, which is a separate type from MenuOptionSuggestions in
     * this package.
     */
    suspend fun menuOptionSuggestions(): MenuOptionSuggestionsResponse

    /**
     * Unlike dispatchOrder, the drop coordinates here are required and no transactionId is taken.
     */
    suspend fun createCarrierJob(
        dropLat: Double,
        dropLng: Double,
        dropLabel: String?,
        dropPhone: String?,
        dropAddress: String?,
        itemDescription: String,
        itemCount: Int,
        riderId: Long,
        note: String?,
        paymentMethod: String?,
    ): DeliveryJobResponse
}
