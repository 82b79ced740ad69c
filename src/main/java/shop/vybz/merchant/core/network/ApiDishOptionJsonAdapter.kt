/*
 * Converts a JSON object with keys name, description, image_url and r2_key to and from
 * ApiDishOption, reading and writing every field through one nullable String adapter. Reading
 * clears one mask bit for each key found. When all four keys were present it calls the plain
 * constructor; otherwise it calls the reflective defaults constructor with the mask. Writing emits
 * all four keys and writes null fields as JSON null.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiDishOptionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApiDishOption>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "description",
      "image_url", "r2_key")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  @Volatile
  private var constructorRef: Constructor<ApiDishOption>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ApiDishOption").append(')') }

  override fun fromJson(reader: JsonReader): ApiDishOption {
    var name: String? = null
    var description: String? = null
    var image_url: String? = null
    var r2_key: String? = null
    // Bits 1, 2, 4 and 8 stand for name, description, image_url and r2_key, and a cleared bit
    // means that key was read.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is accepted and stored, yet the key still counts as present, so the field
          // does not take its default.
          name = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          image_url = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          r2_key = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        -1 -> {
          // Keys not in options are skipped together with their values.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only 0xfffffff0 means all four keys appeared; for example, {"name":"a"} leaves 0xfffffffe
    // and goes through the reflective path.
    if (mask == 0xfffffff0.toInt()) {
      return ApiDishOption(
        name = name,
        description = description,
        image_url = image_url,
        r2_key = r2_key,
      )
    } else {
      // Kept in the volatile field after the first reflective lookup so that later calls reuse it.
      val localConstructor = this.constructorRef ?:
          ApiDishOption::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          name,
          description,
          image_url,
          r2_key,
          mask,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ApiDishOption?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.image_url)
    writer.name("r2_key")
    nullableStringAdapter.toJson(writer, value_.r2_key)
    writer.endObject()
  }
}
