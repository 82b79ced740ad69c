/*
 * Converts SalesPage to and from a JSON object with six keys, reading them in any order and
 * handing list, Long and SalesSummary values to adapters obtained from Moshi at construction.
 * fromJson records which keys it saw in a bitmask. When all six appear, it calls the primary
 * constructor. Otherwise it passes the mask to SalesPage's defaults constructor, which it looks up
 * once by reflection and caches in constructorRef. toJson writes all six keys in a fixed order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SalesPageJsonAdapter(moshi: Moshi) : JsonAdapter<SalesPage>() {
  /**
   * selectName returns a name's index in this list, so this order fixes the when branches 0 to 5
   * in fromJson and the mask bit each branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sales", "total", "pages",
      "current_page", "delivery_statuses", "summary")

  private val listOfApiSaleAdapter: JsonAdapter<List<ApiSale>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiSale::class.java),
      emptySet(), "sales")

  /**
   * One Long adapter serves total, pages and current_page.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "total")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "delivery_statuses")

  private val salesSummaryAdapter: JsonAdapter<SalesSummary> =
      moshi.adapter(SalesSummary::class.java, emptySet(), "summary")

  @Volatile
  private var constructorRef: Constructor<SalesPage>? = null

  /**
   * The capacity 31 is the length of GeneratedJsonAdapter(SalesPage).
   */
  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("SalesPage").append(')') }


  public override fun fromJson(reader: JsonReader): SalesPage {
    var sales: List<ApiSale>? = null
    // These are primitive placeholders of 0. When a key is missing, its set mask bit makes the
    // constructor ignore the placeholder.
    var total: Long = 0L
    var pages: Long = 0L
    var current_page: Long = 0L
    var delivery_statuses: List<String>? = null
    var summary: SalesSummary? = null
    // One bit per property; a cleared bit means the value was read from JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sales = listOfApiSaleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sales",
              "sales", reader)
          // This clears bit 0. A repeated key overwrites the earlier value and leaves the bit
          // cleared.
          mask0 = mask0 and 0xfffffffe.toInt()
        }

        1 -> {
          total = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }

        2 -> {
          pages = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pages", "pages",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }

        3 -> {
          current_page = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("current_page",
              "current_page", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }

        4 -> {
          delivery_statuses = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("delivery_statuses", "delivery_statuses", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }

        5 -> {
          summary = salesSummaryAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("summary", "summary", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With bits 0 to 5 all cleared, the mask is 0xffffffc0. For example, JSON holding only sales
    // and total gives 0xfffffffc, so the else branch runs with bits 2 to 5 set for pages,
    // current_page, delivery_statuses and summary.
    if (mask0 == 0xffffffc0.toInt()) {
      // Every property was present, so the primary constructor can be used directly
      return SalesPage(
          sales = sales as List<ApiSale>,
          total = total,
          pages = pages,
          current_page = current_page,
          delivery_statuses = delivery_statuses as List<String>,
          summary = summary as SalesSummary
      )
    } else {
      // Missing properties take their defaults through the synthetic defaults constructor
      val localConstructor: Constructor<SalesPage> = this.constructorRef
          ?: SalesPage::class.java.getDeclaredConstructor(List::class.java,
              Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
              Long::class.javaPrimitiveType, List::class.java, SalesSummary::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The arguments follow the getDeclaredConstructor signature: the six values, then the mask,
      // whose set bits choose the declared default for that parameter, then null for the marker
      // parameter.
      return localConstructor.newInstance(
          sales,
          total,
          pages,
          current_page,
          delivery_statuses,
          summary,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: SalesPage?) {
    if (value_ == null) {
      // Null is rejected rather than written as JSON null. All six keys are written even when they
      // hold default values.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sales")
    listOfApiSaleAdapter.toJson(writer, value_.sales)
    writer.name("total")
    longAdapter.toJson(writer, value_.total)
    writer.name("pages")
    longAdapter.toJson(writer, value_.pages)
    writer.name("current_page")
    longAdapter.toJson(writer, value_.current_page)
    writer.name("delivery_statuses")
    listOfStringAdapter.toJson(writer, value_.delivery_statuses)
    writer.name("summary")
    salesSummaryAdapter.toJson(writer, value_.summary)
    writer.endObject()
  }
}
