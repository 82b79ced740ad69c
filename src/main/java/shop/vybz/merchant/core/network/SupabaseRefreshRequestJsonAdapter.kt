/*
 * Maps SupabaseRefreshRequest to and from a JSON object with the single string key refresh_token.
 * fromJson ignores every other key and requires refresh_token to be present and non-null. toJson
 * writes only that key.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SupabaseRefreshRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SupabaseRefreshRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "refresh_token")

  override fun toString(): String = "GeneratedJsonAdapter(${"SupabaseRefreshRequest"})"

  override fun fromJson(reader: JsonReader): SupabaseRefreshRequest {
    var refresh_token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null value fails here with unexpectedNull, while a missing key is detected only after
        // the loop ends.
        0 -> refresh_token = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("refresh_token", "refresh_token", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {} leaves refresh_token null, so missingProperty throws instead of a request
    // being built.
    return SupabaseRefreshRequest(
      refresh_token = refresh_token ?: throw Util.missingProperty("refresh_token", "refresh_token",
          reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SupabaseRefreshRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value_.refresh_token)
    writer.endObject()
  }
}
