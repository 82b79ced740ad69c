/*
 * Carries an optional start and end string, both null by default.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiMenuTimes(
    val start: String? = null,
    val end: String? = null,
)
