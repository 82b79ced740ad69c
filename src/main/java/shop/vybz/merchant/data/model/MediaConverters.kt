package shop.vybz.merchant.data.model

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Stores a media list as a JSON array of {"uriString", "isVideo"} objects. A generic map adapter
 * is used because the project has no Moshi code generation for ProductMedia.
 */
class MediaConverters {
    @TypeConverter
    fun fromMedia(media: List<ProductMedia>): String =
        adapter.toJson(media.map { mapOf("uriString" to it.uriString, "isVideo" to it.isVideo) })

    @TypeConverter
    fun toMedia(json: String): List<ProductMedia> =
        (adapter.fromJson(json) ?: emptyList()).map {
            ProductMedia(it["uriString"] as? String ?: "", it["isVideo"] as? Boolean ?: false)
        }

    private companion object {
        val adapter: JsonAdapter<List<Map<String, Any?>>> = Moshi.Builder().build().adapter(
            Types.newParameterizedType(
                List::class.java,
                Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
            )
        )
    }
}
