/*
 * Adapts the Retrofit calls of VybzApi to the MerchantApi interface, holding no state beyond the
 * injected api. Most reads forward directly or take one list out of a response envelope. Create
 * and update calls unwrap a single item and throw IllegalStateException through error() when the
 * item is missing. Write calls build snake_case payload maps that leave out optional keys, and
 * uploads wrap raw bytes as multipart parts.
 */
package shop.vybz.merchant.core.merchant

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import shop.vybz.merchant.core.network.ApiCancellation
import shop.vybz.merchant.core.network.ApiDispatchBadge
import shop.vybz.merchant.core.network.ApiSale
import shop.vybz.merchant.core.network.DeliveryJobResponse
import shop.vybz.merchant.core.network.UploadResponse
import shop.vybz.merchant.core.network.VybzApi

/** [MerchantApi] backed by Retrofit - delegates to [VybzApi] and unwraps the
 *  single-item response envelopes. */
class RetrofitMerchantApi(private val api: VybzApi) : MerchantApi {
    override suspend fun vendorProducts() = api.vendorProducts().products

    /**
     * A null product in the response turns into an IllegalStateException rather than a null
     * result, so callers always get a product or a failure.
     */
    override suspend fun createProduct(payload: Map<String, Any?>) =
        api.createProduct(payload).product ?: error("create response missing product")

    override suspend fun updateProduct(id: Long, payload: Map<String, Any?>) =
        api.updateProduct(id, payload).product ?: error("update response missing product")

    /**
     * The response is ignored; the call only fails if VybzApi itself throws.
     */
    override suspend fun deleteProduct(id: Long) {
        api.deleteProduct(id)
    }

    override suspend fun categories() = api.categories().categories

    override suspend fun menuOptionSuggestions() = api.menuOptionSuggestions()

    override suspend fun riders(transactionId: String?) = api.vendorRiders(transactionId).riders

    override suspend fun dispatchOrder(
        transactionId: String,
        dropMode: String,
        dropLat: Double?,
        dropLng: Double?,
        riderId: Long,
        note: String?,
        paymentMethod: String?,
    ): DeliveryJobResponse {
        val payload = mutableMapOf<String, Any?>(
            "transaction_id" to transactionId,
            "drop_mode" to dropMode,
        )
        // Null drop coordinates and a null note leave their keys out of the map entirely.
        if (dropLat != null) payload["drop_lat"] = dropLat
        if (dropLng != null) payload["drop_lng"] = dropLng
        payload["courier_user_id"] = riderId
        if (note != null) payload["note"] = note
        // The payment_method key is always put into the map, holding a null value when no method
        // is given.
        payload["payment_method"] = paymentMethod
        return api.createDeliveryJob(payload)
    }

    override suspend fun activeDispatches() = api.deliveryJobs(active = true).jobs

    override suspend fun createCarrierJob(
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
    ): DeliveryJobResponse {
        // Optional drop fields are only sent when non-blank; item_count only when above one.
        val payload = mutableMapOf<String, Any?>("drop_lat" to dropLat, "drop_lng" to dropLng)
        // isNullOrBlank drops both null and whitespace-only strings, so a label of "  " is not
        // sent.
        if (!dropLabel.isNullOrBlank()) payload["drop_label"] = dropLabel
        if (!dropPhone.isNullOrBlank()) payload["drop_phone"] = dropPhone
        if (!dropAddress.isNullOrBlank()) payload["drop_address"] = dropAddress
        payload["item_description"] = itemDescription
        // A count of 1 or less sends no item_count key; for example 1 sends nothing, while 3 sends
        // item_count=3.
        if (itemCount > 1) payload["item_count"] = itemCount
        payload["courier_user_id"] = riderId
        if (!note.isNullOrBlank()) payload["note"] = note
        payload["payment_method"] = paymentMethod
        return api.createCarrierJob(payload)
    }

    override suspend fun cancelDispatch(id: Long): ApiDispatchBadge {
        // The response is a raw map, so each field is read with a safe cast.
        val job = api.cancelDeliveryJob(id)
        return ApiDispatchBadge(
            id = (job["id"] as? Long) ?: id,
            kind = "carrier",
            status = (job["status"] as? String) ?: "cancelled",
        )
    }

    override suspend fun credit() = api.vendorCredit()

    override suspend fun creditTopupCheckout(amount: Long) =
        api.startCreditTopup(mapOf("amount" to amount))

    /**
     * Returns null when the response map has no "status" entry.
     */
    override suspend fun transactionStatus(transactionId: String): String? =
        api.transactionStatus(transactionId)["status"]

    override suspend fun dispatchPresets() = api.dispatchPresets().presets

    override suspend fun upsertDispatchPreset(payload: Map<String, Any?>) =
        api.upsertDispatchPreset(payload).preset ?: error("preset response missing preset")

    override suspend fun deleteDispatchPreset(id: Long) {
        api.deleteDispatchPreset(id)
    }

    /**
     * Fewer than three points cannot form a polygon, so they yield null. For example, a polygon
     * with two points returns null, as does a missing zone.
     */
    override suspend fun deliveryZone(): List<List<Double>>? =
        api.deliveryZone().zone?.polygon?.takeIf { it.size >= 3 }

    override suspend fun sales(page: Int, perPage: Int, deliveryStatus: String?) =
        api.vendorSales(page = page, perPage = perPage, deliveryStatus = deliveryStatus)

    override suspend fun updateSaleDeliveryStatus(
        id: Long,
        status: String,
        trackingNumber: String?,
    ): ApiSale {
        val payload = mutableMapOf<String, Any?>("delivery_status" to status)
        if (trackingNumber != null) payload["tracking_number"] = trackingNumber
        return api.updateSaleDeliveryStatus(id, payload).sale
            ?: error("delivery-status response missing sale")
    }

    /**
     * Only requests under the "open" filter are fetched.
     */
    override suspend fun cancellationRequests() =
        api.cancellationRequests("open").cancellation_requests

    override suspend fun resolveCancellation(id: Long, decision: String, note: String?): ApiCancellation {
        val payload = mutableMapOf<String, Any?>("decision" to decision)
        // A null note is left out of the map, while an empty note is still sent.
        if (note != null) payload["note"] = note
        return api.resolveCancellation(id, payload).cancellation_request
            ?: error("cancellation response missing request")
    }

    override suspend fun uploadImage(bytes: ByteArray, fileName: String, kind: String): UploadResponse {
        // The bytes are always labelled application/octet-stream whatever the file type, and are
        // sent in the form field "file" under the given file name.
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())
        return api.uploadImage(
            file = MultipartBody.Part.createFormData("file", fileName, body),
            kind = kind.toRequestBody("text/plain".toMediaType()),
        )
    }

    override suspend fun uploadVideo(bytes: ByteArray, fileName: String): UploadResponse {
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())
        // Unlike uploadImage, no kind part is sent.
        return api.uploadVideo(file = MultipartBody.Part.createFormData("file", fileName, body))
    }
}
