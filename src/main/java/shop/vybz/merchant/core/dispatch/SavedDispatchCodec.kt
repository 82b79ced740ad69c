package shop.vybz.merchant.core.dispatch

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * JSON (de)serialization of the saved dispatch list.
 */
object SavedDispatchCodec {
    private val adapter: JsonAdapter<SavedDispatchList> =
        Moshi.Builder().build().adapter(SavedDispatchList::class.java)

    /**
     * Unlike decode, encoding failures are not caught and reach the caller.
     */
    fun encode(list: SavedDispatchList): String = adapter.toJson(list)

    /** Empty-safe: null or unreadable JSON yields an empty list. */
    fun decode(json: String?): SavedDispatchList = runCatching {
        // fromJson returns null for a JSON null literal, which also maps to an empty list.
        if (json == null) SavedDispatchList() else adapter.fromJson(json) ?: SavedDispatchList()
    }.getOrDefault(SavedDispatchList())
}
