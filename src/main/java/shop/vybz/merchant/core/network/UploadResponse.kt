package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

// --- Upload ---

@JsonClass(generateAdapter = true)
data class UploadResponse(
    val image_url: String? = null,
    val video_url: String? = null,
    val key: String? = null,
)
