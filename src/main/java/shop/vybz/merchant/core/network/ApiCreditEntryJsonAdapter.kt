package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class ApiCreditEntryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiCreditEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "amount", "kind", "created_at")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "kind")

  override fun toString(): String = "GeneratedJsonAdapter(${"ApiCreditEntry"})"

  override fun fromJson(reader: JsonReader): ApiCreditEntry {
    // Absent keys keep the defaults of the data class.
    var id = 0L
    var amount = 0L
    var kind: String? = null
    var created_at: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> amount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
            reader)
        2 -> kind = nullableStringAdapter.fromJson(reader)
        3 -> created_at = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ApiCreditEntry(id = id, amount = amount, kind = kind, created_at = created_at)
  }

  override fun toJson(writer: JsonWriter, value_: ApiCreditEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("amount")
    longAdapter.toJson(writer, value_.amount)
    writer.name("kind")
    nullableStringAdapter.toJson(writer, value_.kind)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.endObject()
  }
}
