/*
 * Converts ApiSale objects to and from JSON objects whose 21 snake_case keys map one-to-one onto
 * its constructor parameters. Decoding accepts keys in any order and matches each against the
 * options table. It hands each value to one of a few shared per-type adapters and records every
 * key it has seen in a bitmask. When all 21 keys were seen it builds the object directly;
 * otherwise it uses a reflective defaults constructor, looked up once and cached in
 * constructorRef, to fill the absent parameters. Encoding writes every key in a fixed order
 * through the same adapters, and the nested shipping object goes to whatever adapter the Moshi
 * instance supplies for ApiShipping.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
public class ApiSaleJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiSale>() {
  /**
   * Index order here is the contract for selectName in fromJson: key i returns i and case i clears
   * bit i of mask0, so inserting or reordering a name means renumbering both the cases and the
   * masks.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "transaction_id",
      "product_id", "delivery_status", "tracking_number", "amount", "quantity", "product_name",
      "category", "fulfillment_method", "option_values", "unit_price", "subtotal", "tax_amount",
      "delivery_fee", "total", "status", "created_at", "shipping", "zero_rated",
      "share_live_location")

  /**
   * Each adapter is resolved once from the Moshi instance at construction, and one instance serves
   * every field of its type; this one handles id, amount, subtotal, tax_amount, delivery_fee and
   * total.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "transaction_id")

  /**
   * Boxed Long type, so a JSON null yields null instead of failing; used for product_id and
   * unit_price.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "product_id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "delivery_status")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "quantity")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
      emptySet(), "option_values")

  private val nullableApiShippingAdapter: JsonAdapter<ApiShipping?> =
      moshi.adapter(ApiShipping::class.java, emptySet(), "shipping")

  /**
   * Shared by zero_rated and share_live_location, both of which reject JSON null.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "zero_rated")

  // Defaults constructor, looked up on first use when some fields are missing.
  @Volatile
  private var constructorRef: Constructor<ApiSale>? = null

  /**
   * Capacity 29 is the exact length of the result: 21 characters for the prefix, 7 for ApiSale and
   * 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("ApiSale").append(')') }

  public override fun fromJson(reader: JsonReader): ApiSale {
    // Required fields start at placeholders of zero or false and nullable ones at null. If a key
    // is absent, its placeholder still goes to the defaults constructor. That constructor ignores
    // the value only for a parameter that declares a default and whose mask bit is set.
    var id: Long? = 0L
    var transactionId: String? = null
    var productId: Long? = null
    var deliveryStatus: String? = null
    var trackingNumber: String? = null
    var amount: Long? = 0L
    var quantity: Int? = 0
    var productName: String? = null
    var category: String? = null
    var fulfillmentMethod: String? = null
    var optionValues: Map<String, String>? = null
    var unitPrice: Long? = null
    var subtotal: Long? = 0L
    var taxAmount: Long? = 0L
    var deliveryFee: Long? = 0L
    var total: Long? = 0L
    var status: String? = null
    var createdAt: String? = null
    var shipping: ApiShipping? = null
    var zeroRated: Boolean? = false
    var shareLiveLocation: Boolean? = false
    // All 32 bits start set and reading key i clears bit i. After a full object, bits 0 to 20 are
    // clear and mask0 equals 0xffe00000. Example: with only id and transaction_id present, mask0
    // ends as 0xfffffffc.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key is repeated, the later value overwrites the earlier one and the bit is already
      // clear, so the last occurrence wins.
      when (reader.selectName(options)) {
        // A JSON null for this required Long ends decoding with a JsonDataException before the
        // mask is touched.
        0 -> {
          // id
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // transaction_id
          transactionId = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("transaction_id", "transaction_id", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // product_id
          productId = nullableLongAdapter.fromJson(reader)
          // An explicit JSON null still clears bit 2, so null reaches the constructor rather than
          // any default declared for product_id.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // delivery_status
          deliveryStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // tracking_number
          trackingNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // amount
          amount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
              reader)
          // 0xffffffdf is the inverse of 1 shl 5, the bit for the key at index 5 in options.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // quantity
          quantity = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quantity",
              "quantity", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // product_name
          productName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // category
          category = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // fulfillment_method
          fulfillmentMethod = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          // option_values
          optionValues = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          // unit_price
          unitPrice = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          // subtotal
          subtotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtotal",
              "subtotal", reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          // tax_amount
          taxAmount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tax_amount",
              "tax_amount", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          // delivery_fee
          deliveryFee = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery_fee",
              "delivery_fee", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          // total
          total = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
              reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          // status
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          // created_at
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          // shipping
          shipping = nullableApiShippingAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          // zero_rated
          zeroRated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zero_rated",
              "zero_rated", reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          // share_live_location
          shareLiveLocation = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("share_live_location", "share_live_location", reader)
          // Bit 20 is the last of the 21, which leaves bits 21 to 31 set; that is why the
          // completeness check compares against 0xffe00000.
          mask0 = mask0 and 0xffefffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue also consumes any nested object or array under an unknown key, keeping the
          // reader positioned at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The two values are equal only when each of the 21 keys appeared at least once, so every !!
    // below follows a read that already rejected null.
    if (mask0 == 0xffe00000.toInt()) {
      // Every field was present, so no defaults are needed
      @Suppress("UNCHECKED_CAST")
      return ApiSale(
          id = id!!,
          transaction_id = transactionId!!,
          product_id = productId,
          delivery_status = deliveryStatus,
          tracking_number = trackingNumber,
          amount = amount!!,
          quantity = quantity!!,
          product_name = productName,
          category = category,
          fulfillment_method = fulfillmentMethod,
          option_values = optionValues,
          unit_price = unitPrice,
          subtotal = subtotal!!,
          tax_amount = taxAmount!!,
          delivery_fee = deliveryFee!!,
          total = total!!,
          status = status,
          created_at = createdAt,
          shipping = shipping,
          zero_rated = zeroRated!!,
          share_live_location = shareLiveLocation!!
      )
    }
    // The types listed must match ApiSale's parameters exactly, primitive versus boxed included,
    // followed by the Int mask and the marker class; otherwise the lookup throws
    // NoSuchMethodException. Concurrent first calls may each perform the lookup, and the last
    // store wins.
    val localConstructor: Constructor<ApiSale> = this.constructorRef ?:
        ApiSale::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java,
        Long::class.javaObjectType, String::class.java, String::class.java, Long::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
        Map::class.java, Long::class.javaObjectType, Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
        String::class.java, String::class.java, ApiShipping::class.java,
        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // mask0 tells the constructor which parameters to replace with their declared defaults.
    // Reflection wraps any exception thrown inside ApiSale's constructor in an
    // InvocationTargetException.
    return localConstructor.newInstance(
        id,
        transactionId,
        productId,
        deliveryStatus,
        trackingNumber,
        amount,
        quantity,
        productName,
        category,
        fulfillmentMethod,
        optionValues,
        unitPrice,
        subtotal,
        taxAmount,
        deliveryFee,
        total,
        status,
        createdAt,
        shipping,
        zeroRated,
        shareLiveLocation,
        mask0,
        null
    )
  }

  /**
   * Writes all 21 keys in options order, however the value was built. Nullable fields pass null to
   * their adapters, and the writer's serializeNulls setting decides whether that null is written
   * out or the key is dropped.
   */
  public override fun toJson(writer: JsonWriter, value_: ApiSale?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("transaction_id")
    stringAdapter.toJson(writer, value_.transaction_id)
    writer.name("product_id")
    nullableLongAdapter.toJson(writer, value_.product_id)
    writer.name("delivery_status")
    nullableStringAdapter.toJson(writer, value_.delivery_status)
    writer.name("tracking_number")
    nullableStringAdapter.toJson(writer, value_.tracking_number)
    writer.name("amount")
    longAdapter.toJson(writer, value_.amount)
    writer.name("quantity")
    intAdapter.toJson(writer, value_.quantity)
    writer.name("product_name")
    nullableStringAdapter.toJson(writer, value_.product_name)
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("fulfillment_method")
    nullableStringAdapter.toJson(writer, value_.fulfillment_method)
    writer.name("option_values")
    nullableMapOfStringStringAdapter.toJson(writer, value_.option_values)
    writer.name("unit_price")
    nullableLongAdapter.toJson(writer, value_.unit_price)
    writer.name("subtotal")
    longAdapter.toJson(writer, value_.subtotal)
    writer.name("tax_amount")
    longAdapter.toJson(writer, value_.tax_amount)
    writer.name("delivery_fee")
    longAdapter.toJson(writer, value_.delivery_fee)
    writer.name("total")
    longAdapter.toJson(writer, value_.total)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.name("shipping")
    // The nested object goes through the ApiShipping adapter, so that adapter's key order and null
    // handling apply inside it.
    nullableApiShippingAdapter.toJson(writer, value_.shipping)
    writer.name("zero_rated")
    booleanAdapter.toJson(writer, value_.zero_rated)
    writer.name("share_live_location")
    booleanAdapter.toJson(writer, value_.share_live_location)
    writer.endObject()
  }
}
