/*
 * Declares the merchant HTTP API as Retrofit suspend functions covering profile, two-factor,
 * catalog, riders, delivery jobs, cancellations, sales, uploads, wallet, dispatch presets and push
 * tokens. Paths have no leading slash, so each resolves under the base URL's path. Many write
 * calls send an untyped Map as the body.
 */
package shop.vybz.merchant.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Merchant endpoints.
 */
interface VybzApi {
    /** Current vendor profile. */
    @GET("api/auth/profile")
    suspend fun profile(): Profile

    /**
     * Asks the server to send a two-factor code, which verifyTwoFactorCode below then submits.
     */
    @POST("api/vendor/2fa/send")
    suspend fun sendTwoFactorCode(@Body body: SendCodeRequest): SendCodeResponse

    /**
     * The response is the type that VerifyCodeResponseJsonAdapter reads.
     */
    @POST("api/vendor/2fa/verify")
    suspend fun verifyTwoFactorCode(@Body body: VerifyCodeRequest): VerifyCodeResponse

    /** The merchant's delivery-zone config. */
    @GET("api/delivery/zone")
    suspend fun deliveryZone(): DeliveryZoneResponse

    @GET("api/products/categories")
    suspend fun categories(): CategoriesResponse

    /** Merchant's reusable customer-option groups. */
    @GET("api/products/menu-option-suggestions")
    suspend fun menuOptionSuggestions(): MenuOptionSuggestionsResponse

    // ── Catalog. ──

    @GET("api/products/vendor")
    suspend fun vendorProducts(@Query("status") status: String? = null): VendorProductsResponse

    @POST("api/products/")
    suspend fun createProduct(@Body body: Map<String, @JvmSuppressWildcards Any?>): ProductMutationResponse

    /**
     * id replaces {id} in the path.
     */
    @PUT("api/products/{id}")
    suspend fun updateProduct(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ProductMutationResponse

    /**
     * With no return type, any response body is ignored, but a non-2xx status still throws
     * HttpException.
     */
    @DELETE("api/products/{id}")
    suspend fun deleteProduct(@Path("id") id: Long)

    // ── Management reads. ──

    /** Optional `transaction_id` narrows the riders to that transaction. */
    @GET("api/vendor/riders")
    suspend fun vendorRiders(@Query("transaction_id") transactionId: String? = null): RidersResponse

    /** Active jobs only unless `active = false`. */
    @GET("api/vendor/delivery-jobs")
    suspend fun deliveryJobs(@Query("active") active: Boolean = true): DeliveryJobsResponse

    /** Optional `status` filter. */
    @GET("api/vendor/cancellation-requests")
    suspend fun cancellationRequests(@Query("status") status: String? = null): CancellationsResponse

    /**
     * Defaults to page 1 with 20 per page; a null deliveryStatus leaves that parameter out of the
     * query.
     */
    @GET("api/vendor/sales")
    suspend fun vendorSales(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
        @Query("delivery_status") deliveryStatus: String? = null,
    ): SalesPage

    // ── Management writes. ──

    @POST("api/vendor/delivery-jobs/{id}/cancel")
    suspend fun cancelDeliveryJob(@Path("id") id: Long): Map<String, @JvmSuppressWildcards Any?>

    /**
     * Returns the same DeliveryJobResponse as createDeliveryJob below, which posts to the plain
     * delivery-jobs path.
     */
    @POST("api/vendor/carrier-jobs")
    suspend fun createCarrierJob(@Body body: Map<String, @JvmSuppressWildcards Any?>): DeliveryJobResponse

    @POST("api/vendor/delivery-jobs")
    suspend fun createDeliveryJob(@Body body: Map<String, @JvmSuppressWildcards Any?>): DeliveryJobResponse

    /**
     * Resolve a merchant-cancellation request.
     */
    @PUT("api/vendor/cancellation-requests/{id}")
    suspend fun resolveCancellation(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): CancellationResolveResponse

    @PUT("api/vendor/sales/{id}/delivery-status")
    suspend fun updateSaleDeliveryStatus(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SaleUpdateResponse

    /**
     * Sent as multipart form data: the file part carries its own name and headers, and kind goes
     * as a separate text part.
     */
    @Multipart
    @POST("api/upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("kind") kind: RequestBody,
    ): UploadResponse

    /**
     * The same upload form as uploadImage, but with no kind part.
     */
    @Multipart
    @POST("api/upload/video")
    suspend fun uploadVideo(@Part file: MultipartBody.Part): UploadResponse

    // ── Wallet. ──

    @GET("api/vendor/credit")
    suspend fun vendorCredit(): ApiCredit

    @POST("api/vendor/credit/topup")
    suspend fun startCreditTopup(@Body body: Map<String, @JvmSuppressWildcards Any?>): CreditTopupResponse

    // ── Dispatch presets. ──

    @GET("api/vendor/dispatch-presets")
    suspend fun dispatchPresets(): DispatchPresetsResponse

    /**
     * Posts to the same path that dispatchPresets reads.
     */
    @POST("api/vendor/dispatch-presets")
    suspend fun upsertDispatchPreset(@Body body: Map<String, @JvmSuppressWildcards Any?>): DispatchPresetMutationResponse

    @DELETE("api/vendor/dispatch-presets/{id}")
    suspend fun deleteDispatchPreset(@Path("id") id: Long)

    /**
     * Takes a string id, unlike the Long ids elsewhere, and returns the reply as a map of strings.
     */
    @GET("api/payment/transaction-status/{id}")
    suspend fun transactionStatus(@Path("id") id: String): Map<String, String>

    @GET("api/vendor/2fa/status")
    suspend fun twoFactorStatus(): TwoFactorStatusResponse

    /**
     * Sends the same PushTokenBody type that clearPushToken sends with a DELETE.
     */
    @POST("api/vendor/push-token")
    suspend fun registerPushToken(@Body body: PushTokenBody): PushTokenResponse

    // The plain @DELETE builder cannot carry a body, so @HTTP is used here.
    @HTTP(method = "DELETE", path = "api/vendor/push-token", hasBody = true)
    suspend fun clearPushToken(@Body body: PushTokenBody): PushTokenResponse
}
