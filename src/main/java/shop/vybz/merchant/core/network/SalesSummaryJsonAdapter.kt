/*
 * Converts SalesSummary to and from a JSON object whose five keys all hold Long values, using one
 * Long adapter from Moshi for every key. fromJson starts each value at 0, overwrites it for each
 * key it finds and skips any other key. toJson writes all five keys.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SalesSummaryJsonAdapter(moshi: Moshi) : JsonAdapter<SalesSummary>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total_sales_amount", "subtotal",
      "tax", "delivery", "total_transactions")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "total_sales_amount")

  /**
   * The capacity 34 is the length of GeneratedJsonAdapter(SalesSummary).
   */
  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("SalesSummary").append(')') }


  public override fun fromJson(reader: JsonReader): SalesSummary {
    // These starting values of 0 equal SalesSummary's defaults, so a missing key gives the same
    // result as the default and no presence mask is needed. For example, {"tax": 5} returns tax 5
    // and 0 for the other four.
    var total_sales_amount: Long = 0L
    var subtotal: Long = 0L
    var tax: Long = 0L
    var delivery: Long = 0L
    var total_transactions: Long = 0L
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for any key throws instead of falling back to 0.
        0 -> total_sales_amount = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("total_sales_amount", "total_sales_amount", reader)

        1 -> subtotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtotal",
            "subtotal", reader)

        2 -> tax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tax", "tax", reader)

        3 -> delivery = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery",
            "delivery", reader)

        4 -> total_transactions = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("total_transactions", "total_transactions", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SalesSummary(
        total_sales_amount = total_sales_amount,
        subtotal = subtotal,
        tax = tax,
        delivery = delivery,
        total_transactions = total_transactions
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SalesSummary?) {
    // Only non-null values are written, and keys appear in the same order as the options table.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_sales_amount")
    longAdapter.toJson(writer, value_.total_sales_amount)
    writer.name("subtotal")
    longAdapter.toJson(writer, value_.subtotal)
    writer.name("tax")
    longAdapter.toJson(writer, value_.tax)
    writer.name("delivery")
    longAdapter.toJson(writer, value_.delivery)
    writer.name("total_transactions")
    longAdapter.toJson(writer, value_.total_transactions)
    writer.endObject()
  }
}
