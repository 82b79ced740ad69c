/*
 * Holds one category: id and name are non-null and default to empty, and parent_id is optional.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiCategory(
    val id: String = "",
    val name: String = "",
    val parent_id: String? = null
)
