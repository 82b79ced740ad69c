/*
 * Converts ApiShipping to and from a JSON object with eight optional keys. Two adapters serve all
 * of them: one for strings, used by the six text fields, and one for boxed doubles, used by lat
 * and lng. Decoding matches keys through the options table and clears one mask bit per key seen,
 * which tells absent keys apart from keys sent as null. A complete object is built directly, while
 * a partial one goes through Kotlin's defaults constructor, looked up once and cached in
 * constructorRef. Encoding always writes the eight keys in the same order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
public class ApiShippingJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiShipping>() {
  /**
   * Position in this list is the index selectName returns and the mask bit that fromJson clears
   * for that key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("full_name", "phone", "email",
      "address", "city", "country", "lat", "lng")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "full_name")

  /**
   * Boxed Double type, so a JSON null decodes to null for lat and lng instead of failing.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "lat")

  // Defaults constructor, looked up on first use when some fields are missing.
  @Volatile
  private var constructorRef: Constructor<ApiShipping>? = null

  /**
   * 33 is the exact length of the result: 21 for the prefix, 11 for ApiShipping and 1 for the
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ApiShipping").append(')') }

  public override fun fromJson(reader: JsonReader): ApiShipping {
    var full_name: String? = null
    var phone: String? = null
    var email: String? = null
    var address: String? = null
    var city: String? = null
    var country: String? = null
    var lat: Double? = null
    var lng: Double? = null
    // The eight keys use bits 0 to 7, so a complete object leaves 0xffffff00. With only lat and
    // lng present the mask is 0xffffff3f, and the six string fields take their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // full_name
          full_name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // phone
          phone = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // email
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // address
          address = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // city
          city = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // country
          country = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        // A JSON null still clears bit 6, but the result is the same as the default because
        // ApiShipping defaults lat to null.
        6 -> {
          // lat
          lat = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // lng
          lng = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the whole value, including nested structures, keeps the reader aligned for
          // the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every default is null and absent fields are passed as null, so both paths give equal
    // objects; this branch only avoids reflection.
    if (mask0 == 0xffffff00.toInt()) {
      // Every field was present, so no defaults are needed
      return ApiShipping(
          full_name = full_name,
          phone = phone,
          email = email,
          address = address,
          city = city,
          country = country,
          lat = lat,
          lng = lng
      )
    }
    // The lookup needs the eight boxed types, the Int mask and the marker class in ApiShipping's
    // declared order, or it throws NoSuchMethodException.
    val localConstructor: Constructor<ApiShipping> = this.constructorRef ?:
        ApiShipping::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Double::class.javaObjectType, Double::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        full_name,
        phone,
        email,
        address,
        city,
        country,
        lat,
        lng,
        mask0,
        null
    )
  }

  /**
   * Writes all eight keys even when their values are null; the writer's serializeNulls setting
   * decides whether those nulls appear in the output.
   */
  public override fun toJson(writer: JsonWriter, value_: ApiShipping?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("full_name")
    nullableStringAdapter.toJson(writer, value_.full_name)
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value_.phone)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("address")
    nullableStringAdapter.toJson(writer, value_.address)
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("country")
    nullableStringAdapter.toJson(writer, value_.country)
    writer.name("lat")
    nullableDoubleAdapter.toJson(writer, value_.lat)
    writer.name("lng")
    nullableDoubleAdapter.toJson(writer, value_.lng)
    writer.endObject()
  }
}
