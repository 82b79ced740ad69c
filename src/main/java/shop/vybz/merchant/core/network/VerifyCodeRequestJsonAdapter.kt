/*
 * Reads and writes VerifyCodeRequest as a JSON object with the required string keys purpose and
 * code. Neither property has a default, so no mask or reflective constructor is needed. fromJson
 * collects both values, then fails if either is missing.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VerifyCodeRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyCodeRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("purpose", "code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "purpose")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("VerifyCodeRequest").append(')') }

  override fun fromJson(reader: JsonReader): VerifyCodeRequest {
    var purpose: String? = null
    var code: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A present key with a null value throws unexpectedNull here, which is distinct from the
        // missingProperty error raised after the loop when the key never appeared.
        0 -> purpose = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purpose",
            "purpose", reader)
        1 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A JSON object missing both keys fails on purpose first, since the arguments are checked in
    // order.
    return VerifyCodeRequest(
        purpose = purpose ?: throw Util.missingProperty("purpose", "purpose", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: VerifyCodeRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written, purpose before code.
    writer.beginObject()
    writer.name("purpose")
    stringAdapter.toJson(writer, value_.purpose)
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.endObject()
  }
}
