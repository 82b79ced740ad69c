/*
 * Wraps MerchantApi calls for dispatch, catalogue, sales and cancellations, and keeps no state
 * besides the api reference. Most methods forward their arguments unchanged. The rest build
 * request bodies as maps: upsertDispatchPreset leaves out blank optional fields, and saveProduct
 * uploads any pending photo before it builds a create or update body. toggleMenuDay works out the
 * next day list from MenuWindow helpers applied to the product's menu projection.
 */
package shop.vybz.merchant.core.merchant

import shop.vybz.merchant.core.dispatch.SavedDispatch
import shop.vybz.merchant.core.network.ApiCategory
import shop.vybz.merchant.core.network.ApiDispatchPreset
import shop.vybz.merchant.core.network.ApiProduct
import shop.vybz.merchant.util.MenuWindow

/**
 * Merchant dispatch, catalogue, sales and cancellation calls.
 */
class MerchantRepository(private val api: MerchantApi) {

    // --- Dispatch ---

    suspend fun riders(transactionId: String? = null) = api.riders(transactionId)

    suspend fun dispatchOrder(
        transactionId: String,
        dropMode: String,
        dropLat: Double?,
        dropLng: Double?,
        riderId: Long,
        note: String?,
        paymentMethod: String?,
    ) = api.dispatchOrder(transactionId, dropMode, dropLat, dropLng, riderId, note, paymentMethod)

    suspend fun activeDispatches() = api.activeDispatches()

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
    ) = api.createCarrierJob(
        dropLat, dropLng, dropLabel, dropPhone, dropAddress, itemDescription,
        itemCount, riderId, note, paymentMethod,
    )

    suspend fun credit() = api.credit()

    suspend fun creditTopupCheckout(amount: Long) = api.creditTopupCheckout(amount)

    suspend fun cancelDispatch(id: Long) = api.cancelDispatch(id)

    suspend fun transactionStatus(transactionId: String) = api.transactionStatus(transactionId)

    suspend fun dispatchPresets() = api.dispatchPresets()

    suspend fun deliveryZone() = api.deliveryZone()

    /** Saves a preset, sending only the non-blank optional fields; returns the saved preset. */
    suspend fun upsertDispatchPreset(preset: SavedDispatch): ApiDispatchPreset =
        api.upsertDispatchPreset(
            buildMap {
                // Name and both coordinates are always put, so every preset body has at least
                // these three keys; itemDescription is a non-null string, so it is tested only for
                // blankness.
                put("name", preset.name)
                put("drop_lat", preset.dropLat)
                put("drop_lng", preset.dropLng)
                if (!preset.dropLabel.isNullOrBlank()) put("drop_label", preset.dropLabel)
                if (!preset.dropPhone.isNullOrBlank()) put("drop_phone", preset.dropPhone)
                if (!preset.dropAddress.isNullOrBlank()) put("drop_address", preset.dropAddress)
                if (preset.itemDescription.isNotBlank()) put("item_description", preset.itemDescription)
                if (!preset.note.isNullOrBlank()) put("note", preset.note)
            },
        )

    suspend fun deleteDispatchPreset(id: Long) {
        api.deleteDispatchPreset(id)
    }

    // --- Catalogue ---

    suspend fun products() = api.vendorProducts()

    /** Vendor categories without the `other` entry. */
    suspend fun categories(): List<ApiCategory> =
        api.categories().filterNot { it.id == "other" }

    /**
     * Each suggested option goes through toDishOption, which turns a null name or description into
     * an empty string.
     */
    suspend fun menuOptionSuggestions(): MenuOptionSuggestions {
        val response = api.menuOptionSuggestions()
        return MenuOptionSuggestions(
            serveWith = response.serve_with.map { it.toDishOption() },
            sides = response.sides.map { it.toDishOption() },
        )
    }

    /**
     * Sends a one-key body, so only stock_count is asked to change; updatePrice below does the
     * same for price.
     */
    suspend fun updateStock(id: Long, newStock: Int) =
        api.updateProduct(id, mapOf("stock_count" to newStock))

    suspend fun updatePrice(id: Long, newPrice: Long) =
        api.updateProduct(id, mapOf("price" to newPrice))

    /**
     * Flip one menu day on/off for a product. Returns the updated
     * product, or null when no new day list could be computed.
     */
    suspend fun toggleMenuDay(product: ApiProduct, dayKey: String): ApiProduct? {
        // The projection keeps menu_times only when both start and end are non-empty.
        val item = product.toMenuItem()
        // A day that is currently available is removed, and any other day is added. If the chosen
        // helper returns null, no request is sent and the method returns null.
        val next = if (MenuWindow.itemAvailableOn(item, dayKey)) {
            MenuWindow.daysExcluding(item, dayKey)
        } else {
            MenuWindow.daysIncluding(item, dayKey)
        } ?: return null
        return api.updateProduct(product.id, mapOf("menu_days" to next))
    }

    suspend fun deleteProduct(id: Long) {
        api.deleteProduct(id)
    }

    /**
     * Create or update a catalogue item from the editor draft. A pending
     * photo is uploaded first (kind=product) and its public URL attached.
     */
    suspend fun saveProduct(draft: ProductDraft, vendorType: String?): ApiProduct {
        // Starts from the draft's existing URL. A returned image_url replaces it, but a null one
        // keeps the old URL, and an upload with no pendingImageName is named capture.jpg.
        var imageUrl = draft.imageUrl
        draft.pendingImageBytes?.let { bytes ->
            val upload = api.uploadImage(bytes, draft.pendingImageName ?: "capture.jpg", kind = "product")
            imageUrl = upload.image_url ?: imageUrl
        }
        // restaurant_daily counts as a restaurant as well, so daily vendors get every restaurant
        // field plus menu_days. Any other vendorType, including null, takes the else branch.
        val isRestaurant = vendorType == "restaurant" || vendorType == "restaurant_daily"
        val isDaily = vendorType == "restaurant_daily"
        val body = buildMap<String, Any?> {
            put("name", draft.name.trim())
            put("description", draft.description.trim())
            put("price", draft.price)
            put("stock_count", draft.stockCount)
            put("tax_included", draft.taxIncluded)
            put("zero_rated", draft.zeroRated)
            if (imageUrl != null) put("image_url", imageUrl)
            if (isRestaurant) {
                // The category is set only on create (draft.id is null), so updates never send it.
                if (draft.id == null) put("category", RESTAURANT_CATEGORY)
                put("menu_section", draft.menuSection.trim())
                // menu_days is only sent on the daily plan; defaults to every day.
                if (isDaily) put("menu_days", draft.menuDays ?: MenuWindow.DAYS)
                val start = draft.servingStart.trim()
                val end = draft.servingEnd.trim()
                // Both trimmed ends must be non-empty. For example, start "11:00" with end "  "
                // sends no menu_times at all.
                if (start.isNotEmpty() && end.isNotEmpty()) {
                    put("menu_times", mapOf("start" to start, "end" to end))
                }
                // Merchant-set half-price; omitted when null.
                draft.halfPrice?.let { put("half_price", it) }
                // Always sent for restaurants, possibly with empty lists. cleaned drops options
                // with no name, no description and no complete image pair, and toApiMap trims the
                // text and sends image_url and r2_key only together.
                put(
                    "menu_options",
                    mapOf(
                        "serve_with" to draft.serveWith.cleaned().map { it.toApiMap() },
                        "sides" to draft.sides.cleaned().map { it.toApiMap() },
                    ),
                )
            } else {
                draft.category?.let { put("category", it) }
            }
        }
        // A null id creates the product; otherwise the whole built body is sent as an update to
        // that id.
        return if (draft.id == null) api.createProduct(body) else api.updateProduct(draft.id, body)
    }

    // --- Sales ---

    suspend fun sales(page: Int = 1, deliveryStatus: String? = null) =
        api.sales(page, PER_PAGE, deliveryStatus)

    /**
     * The tracking number is trimmed, and a blank or whitespace-only value is sent as null.
     */
    suspend fun updateSaleStatus(id: Long, status: String, trackingNumber: String?) =
        api.updateSaleDeliveryStatus(id, status, trackingNumber?.trim()?.takeIf { it.isNotEmpty() })

    /** Gallery upload for DishOption reference photos (kind=gallery). */
    suspend fun uploadOptionImage(bytes: ByteArray, fileName: String) =
        api.uploadImage(bytes, fileName, kind = "gallery")

    // --- Cancellations ---

    suspend fun openCancellations() = api.cancellationRequests()

    /**
     * The boolean becomes one of two status strings: "approved" when true, "declined" when false.
     */
    suspend fun resolveCancellation(id: Long, approve: Boolean, note: String?) =
        api.resolveCancellation(id, if (approve) "approved" else "declined", note)

    companion object {
        // Fixed page size passed by sales on every call; pages start at 1 by default.
        const val PER_PAGE = 20
        /**
         * Category slug given to newly created restaurant menu items.
         */
        const val RESTAURANT_CATEGORY = "restaurant-menu"
    }
}
