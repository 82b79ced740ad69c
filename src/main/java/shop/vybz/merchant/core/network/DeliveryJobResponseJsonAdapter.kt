package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class DeliveryJobResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeliveryJobResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "status", "transaction_id",
      "checkout_url", "fee_amount")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "fee_amount")

  override fun toString(): String = "GeneratedJsonAdapter(${"DeliveryJobResponse"})"

  override fun fromJson(reader: JsonReader): DeliveryJobResponse {
    // Absent keys keep the defaults of the data class.
    var id = 0L
    var status: String? = null
    var transaction_id: String? = null
    var checkout_url: String? = null
    var fee_amount: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> status = nullableStringAdapter.fromJson(reader)
        2 -> transaction_id = nullableStringAdapter.fromJson(reader)
        3 -> checkout_url = nullableStringAdapter.fromJson(reader)
        4 -> fee_amount = nullableLongAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DeliveryJobResponse(id = id, status = status, transaction_id = transaction_id,
        checkout_url = checkout_url, fee_amount = fee_amount)
  }

  override fun toJson(writer: JsonWriter, value_: DeliveryJobResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("transaction_id")
    nullableStringAdapter.toJson(writer, value_.transaction_id)
    writer.name("checkout_url")
    nullableStringAdapter.toJson(writer, value_.checkout_url)
    writer.name("fee_amount")
    nullableLongAdapter.toJson(writer, value_.fee_amount)
    writer.endObject()
  }
}
