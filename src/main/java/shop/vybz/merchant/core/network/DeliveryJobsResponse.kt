package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * A missing jobs key yields an empty list.
 */
@JsonClass(generateAdapter = true)
data class DeliveryJobsResponse(
    val jobs: List<ApiDispatchBadge> = emptyList(),
)
