/*
 * Holds the fields of an error response body, each optional and null when the JSON lacks it.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiErrorBody(
    val error: String?               = null,
    val error_description: String?   = null,
    val code: String?                = null,
    val retry_in: Long?              = null,
    val message: String?             = null,
)
