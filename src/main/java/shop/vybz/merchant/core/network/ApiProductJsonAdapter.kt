/*
 * Converts ApiProduct objects to and from JSON objects with twenty snake_case keys, handing each
 * value to a Moshi adapter chosen by its type. fromJson reads the keys once in any order, stores
 * each recognised value in a local and clears one mask bit per key. It then builds the product
 * directly when every key was present, or otherwise through a cached reflective constructor that
 * uses the mask to give missing keys the class defaults. toJson writes all twenty keys in one
 * fixed order, and the cached constructor is the only mutable state.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiProductJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiProduct>() {
  /**
   * selectName returns a key's position in this list, so id is 0 and created_at is 19; the when
   * branches and mask bits below use the same numbering, so inserting a key means renumbering
   * every later branch and bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "description",
      "price", "stock_count", "category", "brand", "product_number", "image_url", "status",
      "featured", "sale_price", "menu_section", "menu_days", "menu_times", "menu_options",
      "half_price", "tax_included", "zero_rated", "created_at")

  /**
   * There is one adapter per value type, shared by every field of that type; the name passed is
   * only the first field that uses it, so longAdapter also reads price.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "stock_count")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "featured")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "sale_price")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "menu_days")

  private val nullableApiMenuTimesAdapter: JsonAdapter<ApiMenuTimes?> =
      moshi.adapter(ApiMenuTimes::class.java, emptySet(), "menu_times")

  private val nullableApiMenuOptionsAdapter: JsonAdapter<ApiMenuOptions?> =
      moshi.adapter(ApiMenuOptions::class.java, emptySet(), "menu_options")

  @Volatile
  private var constructorRef: Constructor<ApiProduct>? = null

  override fun fromJson(reader: JsonReader): ApiProduct {
    // These starting values are placeholders: for a key that never appears the placeholder is
    // passed, but that field's mask bit stays set, so the constructor substitutes the default.
    var id: Long = 0L
    var name: String? = null
    var description: String? = null
    var price: Long = 0L
    var stock_count: Int = 0
    var category: String? = null
    var brand: String? = null
    var product_number: String? = null
    var image_url: String? = null
    var status: String? = null
    var featured: Boolean = false
    var sale_price: Long? = null
    var menu_section: String? = null
    var menu_days: List<String>? = null
    var menu_times: ApiMenuTimes? = null
    var menu_options: ApiMenuOptions? = null
    var half_price: Long? = null
    var tax_included: Boolean = false
    var zero_rated: Boolean = false
    var created_at: String? = null
    // Starts with all 32 bits set, and each recognised key clears its own bit; any of the low 20
    // bits still set after the loop marks an absent key.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // -1 means any key not in options. A key seen twice is read again, and the later value wins.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // id, price, stock_count, featured, tax_included and zero_rated are non-null. A null
          // result aborts parsing with an error naming the field, while leaving the key out falls
          // back to the default.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          // Nullable fields accept an explicit JSON null and still clear their bit, so an explicit
          // null replaces the class default, while an absent key keeps it.
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          price = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
              reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          stock_count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stock_count",
              "stock_count", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          category = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          brand = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          product_number = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          image_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          featured = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featured",
              "featured", reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          sale_price = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          menu_section = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          menu_days = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          menu_times = nullableApiMenuTimesAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          menu_options = nullableApiMenuOptionsAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          half_price = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          tax_included = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tax_included",
              "tax_included", reader)
          mask0 = mask0 and 0x20000.inv()
        }
        18 -> {
          zero_rated = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zero_rated",
              "zero_rated", reader)
          mask0 = mask0 and 0x40000.inv()
        }
        19 -> {
          created_at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80000.inv()
        }
      }
    }
    reader.endObject()
    // -1048576 is -1 with the low 20 bits cleared, so all twenty keys were present. For example,
    // JSON holding only id and price gives mask0 = -1 & ~0x1 & ~0x8 = -10 and takes the else
    // branch.
    return if (mask0 == -1048576) {
      ApiProduct(
          id = id,
          name = name,
          description = description,
          price = price,
          stock_count = stock_count,
          category = category,
          brand = brand,
          product_number = product_number,
          image_url = image_url,
          status = status,
          featured = featured,
          sale_price = sale_price,
          menu_section = menu_section,
          menu_days = menu_days,
          menu_times = menu_times,
          menu_options = menu_options,
          half_price = half_price,
          tax_included = tax_included,
          zero_rated = zero_rated,
          created_at = created_at
      )
    } else {
      // The parameter list must match ApiProduct's defaults-aware constructor exactly: the twenty
      // property types in declaration order, with boxed Long for the nullable Longs, then the Int
      // mask and the marker type.
      val localConstructor: Constructor<ApiProduct> = this.constructorRef ?:
          ApiProduct::class.java.getDeclaredConstructor(Long::class.java, String::class.java,
          String::class.java, Long::class.java, Int::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Boolean::class.java, Long::class.javaObjectType, String::class.java,
          List::class.java, ApiMenuTimes::class.java, ApiMenuOptions::class.java,
          Long::class.javaObjectType, Boolean::class.java, Boolean::class.java, String::class.java,
          Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mask0 tells the constructor which parameters to replace with defaults, and the trailing
      // null fills the marker slot.
      localConstructor.newInstance(
          id,
          name,
          description,
          price,
          stock_count,
          category,
          brand,
          product_number,
          image_url,
          status,
          featured,
          sale_price,
          menu_section,
          menu_days,
          menu_times,
          menu_options,
          half_price,
          tax_included,
          zero_rated,
          created_at,
          mask0,
          null
      )
    }
  }

  /**
   * A null product is rejected instead of being written as JSON null; callers who need that must
   * wrap the adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ApiProduct?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys follow the same order as options. Null values go to the nullable adapters, so the
    // writer's serializeNulls setting decides whether their key appears.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("price")
    longAdapter.toJson(writer, value_.price)
    writer.name("stock_count")
    intAdapter.toJson(writer, value_.stock_count)
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("brand")
    nullableStringAdapter.toJson(writer, value_.brand)
    writer.name("product_number")
    nullableStringAdapter.toJson(writer, value_.product_number)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.image_url)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("featured")
    booleanAdapter.toJson(writer, value_.featured)
    writer.name("sale_price")
    nullableLongAdapter.toJson(writer, value_.sale_price)
    writer.name("menu_section")
    nullableStringAdapter.toJson(writer, value_.menu_section)
    writer.name("menu_days")
    nullableListOfStringAdapter.toJson(writer, value_.menu_days)
    writer.name("menu_times")
    nullableApiMenuTimesAdapter.toJson(writer, value_.menu_times)
    writer.name("menu_options")
    nullableApiMenuOptionsAdapter.toJson(writer, value_.menu_options)
    writer.name("half_price")
    nullableLongAdapter.toJson(writer, value_.half_price)
    writer.name("tax_included")
    booleanAdapter.toJson(writer, value_.tax_included)
    writer.name("zero_rated")
    booleanAdapter.toJson(writer, value_.zero_rated)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.created_at)
    writer.endObject()
  }

  /**
   * A capacity of 32 is exactly the length of GeneratedJsonAdapter(ApiProduct): 20 + 1 + 10 + 1
   * characters.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ApiProduct").append(')') }
}
