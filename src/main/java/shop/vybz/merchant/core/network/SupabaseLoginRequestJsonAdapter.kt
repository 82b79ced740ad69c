/*
 * Converts SupabaseLoginRequest to and from a JSON object holding email and password, both
 * required strings that share one String adapter. fromJson collects each known key and skips
 * unknown ones. It builds the request only after the whole object has been consumed.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SupabaseLoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SupabaseLoginRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email", "password")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  override fun toString(): String = "GeneratedJsonAdapter(${"SupabaseLoginRequest"})"

  override fun fromJson(reader: JsonReader): SupabaseLoginRequest {
    var email: String? = null
    var password: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for either key fails at once with unexpectedNull, and a key that appears
        // twice keeps its last value.
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "password", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Keys that never appeared are caught here, after endObject, and missingProperty reports the
    // absent field by name.
    return SupabaseLoginRequest(
      email = email ?: throw Util.missingProperty("email", "email", reader),
      password = password ?: throw Util.missingProperty("password", "password", reader)
    )
  }

  /**
   * Writes email and then password, and rejects a null request instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: SupabaseLoginRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }
}
