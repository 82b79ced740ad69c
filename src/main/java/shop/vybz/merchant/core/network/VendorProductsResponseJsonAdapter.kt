/*
 * Converts VendorProductsResponse to and from JSON, delegating the products array to a Moshi
 * adapter for List<ApiProduct>. Parsing tracks in mask0 whether products was read. If it was, the
 * constructor is called directly. Otherwise the reflective defaults constructor, cached in
 * constructorRef, supplies the empty-list default.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VendorProductsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VendorProductsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("products")

  /**
   * The parameterized type lets Moshi decode each array element with ApiProduct's adapter instead
   * of treating the list's element type as unknown.
   */
  private val listOfApiProductAdapter: JsonAdapter<List<ApiProduct>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiProduct::class.java), emptySet(),
      "products")

  @Volatile
  private var constructorRef: Constructor<VendorProductsResponse>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("VendorProductsResponse").append(')') }

  override fun fromJson(reader: JsonReader): VendorProductsResponse {
    var products: List<ApiProduct>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit "products": null is an error, whereas leaving the key out gives the
          // empty-list default.
          products = listOfApiProductAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("products", "products", reader)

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
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return VendorProductsResponse(
          products = products!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<VendorProductsResponse> = this.constructorRef ?:
          VendorProductsResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // The volatile field lets a constructor stored by one thread be seen by others; two
          // threads racing here may both look it up, and either result is kept.
          this.constructorRef = it
        }
      return localConstructor.newInstance(
          products,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: VendorProductsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("products")
    listOfApiProductAdapter.toJson(writer, value_.products)
    writer.endObject()
  }
}
