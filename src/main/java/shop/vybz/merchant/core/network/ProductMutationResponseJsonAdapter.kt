/*
 * Reads and writes the JSON object for ProductMutationResponse. "product" goes through a nullable
 * ApiProduct adapter, and "message" and "vendor_default_category" share one nullable String
 * adapter. Every key is optional, and fromJson accepts a JSON null as a value while marking each
 * key it sees in a bitmask. When all three keys arrive, it calls the constructor directly.
 * Otherwise it reaches the Kotlin defaults constructor by reflection, cached in constructorRef, so
 * absent fields take their null defaults. toJson always writes all three names.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ProductMutationResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ProductMutationResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("product", "message",
      "vendor_default_category")

  private val nullableApiProductAdapter: JsonAdapter<ApiProduct?> =
      moshi.adapter(ApiProduct::class.java, emptySet(), "product")

  /**
   * Registered under the name "message" but also used for vendor_default_category.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  /**
   * Volatile so a constructor looked up on one thread is visible to others, and a race only
   * repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ProductMutationResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ProductMutationResponse").append(')') }

  override fun fromJson(reader: JsonReader): ProductMutationResponse {
    var product: ApiProduct? = null
    var message: String? = null
    var vendorDefaultCategory: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Unlike the list adapters, a JSON null is kept rather than rejected, so an explicit
          // null and a missing key give the same result.
          product = nullableApiProductAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          vendorDefaultCategory = nullableStringAdapter.fromJson(reader)
          // Each key clears its own bit: 0x1 for product, 0x2 for message and 0x4 for
          // vendor_default_category.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three keys read gives 0xfffffff8 (-8). Example: a body with only "message" leaves
    // 0xfffffffd, so the other two fields fall to their defaults.
    if (mask0 == 0xfffffff8.toInt()) {
      return ProductMutationResponse(
        product = product,
        message = message,
        vendor_default_category = vendorDefaultCategory
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef ?:
          ProductMutationResponse::class.java.getDeclaredConstructor(ApiProduct::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
          }
      // The trailing null fills the marker parameter of the defaults constructor.
      return localConstructor.newInstance(
          product,
          message,
          vendorDefaultCategory,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ProductMutationResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product")
    nullableApiProductAdapter.toJson(writer, value_.product)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("vendor_default_category")
    nullableStringAdapter.toJson(writer, value_.vendor_default_category)
    writer.endObject()
  }
}
