package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

/**
 * Dispatch badge data: the dispatched transaction, its drop location and
 * the optionally assigned courier.
 */
@JsonClass(generateAdapter = true)
data class ApiDispatchBadge(
  val id: Long = 0,
  val kind: String = "order",
  val transaction_id: String? = null,
  val drop_mode: String = "pin",
  val status: String = "dispatched",
  val drop_lat: Double? = null,
  val drop_lng: Double? = null,
  val last_customer_at: String? = null,
  val item_description: String? = null,
  /**
   * The assigned courier's `user_id`, or null if none is assigned.
   */
  val assigned_courier_user_id: Long? = null,
  /**
   * Dispatch timestamp.
   */
  val dispatched_at: String? = null,
)
