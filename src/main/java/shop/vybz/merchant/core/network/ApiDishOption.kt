/*
 * Response data for a dish option, where every field is optional and defaults to null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiDishOption(
  val name: String? = null,
  val description: String? = null,
  val image_url: String? = null,
  val r2_key: String? = null,
)
