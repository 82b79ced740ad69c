package shop.vybz.merchant.core.dispatch

import com.squareup.moshi.JsonClass

/**
 * Wraps the saved dispatches in an object rather than serializing a bare List.
 */
@JsonClass(generateAdapter = true)
data class SavedDispatchList(
  val items: List<SavedDispatch> = emptyList(),
)
