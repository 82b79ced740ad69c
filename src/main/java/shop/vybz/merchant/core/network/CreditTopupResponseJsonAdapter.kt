package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CreditTopupResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CreditTopupResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("checkout_url", "transaction_id",
      "amount")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "checkout_url")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "amount")

  override fun toString(): String = "GeneratedJsonAdapter(${"CreditTopupResponse"})"

  override fun fromJson(reader: JsonReader): CreditTopupResponse {
    // Absent keys keep the defaults of the data class.
    var checkout_url: String? = null
    var transaction_id: String? = null
    var amount = 0L
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> checkout_url = nullableStringAdapter.fromJson(reader)
        1 -> transaction_id = nullableStringAdapter.fromJson(reader)
        2 -> amount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
            reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CreditTopupResponse(checkout_url = checkout_url, transaction_id = transaction_id,
        amount = amount)
  }

  override fun toJson(writer: JsonWriter, value_: CreditTopupResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("checkout_url")
    nullableStringAdapter.toJson(writer, value_.checkout_url)
    writer.name("transaction_id")
    nullableStringAdapter.toJson(writer, value_.transaction_id)
    writer.name("amount")
    longAdapter.toJson(writer, value_.amount)
    writer.endObject()
  }
}
