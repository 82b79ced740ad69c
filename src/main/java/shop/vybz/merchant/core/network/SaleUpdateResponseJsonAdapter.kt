/*
 * Maps SaleUpdateResponse to and from a JSON object with a single nullable "sale" member read
 * through an ApiSale adapter. Other members are skipped. fromJson clears bit 0 of mask0 when
 * "sale" appears and then picks either the plain constructor or the cached reflective one that
 * applies defaults.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SaleUpdateResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SaleUpdateResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sale")

  /**
   * This adapter accepts JSON null for "sale".
   */
  private val nullableApiSaleAdapter: JsonAdapter<ApiSale?> = moshi.adapter(ApiSale::class.java,
      emptySet(), "sale")

  @Volatile
  private var constructorRef: Constructor<SaleUpdateResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SaleUpdateResponse").append(')') }

  override fun fromJson(reader: JsonReader): SaleUpdateResponse {
    var sale: ApiSale? = null
    // All bits start set, and a bit still set at the end means the constructor uses that
    // parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (
        reader.selectName(options)
      ) {
        0 -> {
          sale = nullableApiSaleAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so {"sale":null} builds through
          // the plain constructor with sale null.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only an object containing "sale" matches 0xfffffffe. For {} the mask is still -1, so the
    // branch below runs.
    if (mask0 == 0xfffffffe.toInt()) {
      return SaleUpdateResponse(
        sale = sale,
      )
    } else {
      // The constructor takes the sale, the mask and a marker. It is stored in a volatile field so
      // later calls skip the reflective lookup.
      val localConstructor: Constructor<SaleUpdateResponse> = this.constructorRef ?:
          SaleUpdateResponse::class.java.getDeclaredConstructor(ApiSale::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          sale,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: SaleUpdateResponse?) {
    // A null value throws here, so callers that may pass null need nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sale")
    nullableApiSaleAdapter.toJson(writer, value.sale)
    writer.endObject()
  }
}
