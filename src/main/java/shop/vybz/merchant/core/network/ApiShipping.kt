/*
 * Holds eight optional values, each nullable and defaulting to null, that a Moshi adapter maps to
 * same-named JSON keys.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class ApiShipping(
  val full_name: String? = null,
  val phone: String? = null,
  val email: String? = null,
  val address: String? = null,
  val city: String? = null,
  val country: String? = null,
  val lat: Double? = null,
  val lng: Double? = null,
)
