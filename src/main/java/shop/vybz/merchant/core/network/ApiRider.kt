/*
 * Holds one rider's JSON fields; every property has a default, so any key may be absent.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiRider(
  val id: Long = 0L,
  val name: String = "",
  val active_jobs: Int? = null,
  val distance_miles: Double? = null,
  val suggested: Boolean? = null,
)
