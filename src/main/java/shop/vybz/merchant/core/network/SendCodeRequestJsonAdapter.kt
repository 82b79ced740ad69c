/*
 * Converts SendCodeRequest to and from a JSON object whose only required key is purpose, read and
 * written through a String adapter obtained from Moshi.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SendCodeRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SendCodeRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("purpose")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "purpose")

  /**
   * The capacity 37 is the length of GeneratedJsonAdapter(SendCodeRequest).
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SendCodeRequest").append(')') }


  public override fun fromJson(reader: JsonReader): SendCodeRequest {
    // This stays null until the purpose key is read, so null after the loop means the key never
    // appeared and missingProperty throws. A present but null value throws earlier via
    // unexpectedNull. Other keys are skipped.
    var purpose: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> purpose = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purpose",
            "purpose", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SendCodeRequest(
        purpose = purpose ?: throw Util.missingProperty("purpose", "purpose", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendCodeRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("purpose")
    stringAdapter.toJson(writer, value_.purpose)
    writer.endObject()
  }
}
