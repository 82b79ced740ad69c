/*
 * Converts ApiRider objects to and from JSON with five keys, using one Moshi adapter per value
 * type. fromJson reads keys in any order and clears a mask bit for each recognised one. It then
 * calls the constructor directly if all five keys were present, or otherwise a cached reflective
 * constructor that fills absent ones with ApiRider's defaults. toJson writes the five keys in a
 * fixed order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiRiderJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApiRider>() {
  /**
   * The position in this list (id 0 through suggested 4) fixes the when branches and mask bits
   * below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "active_jobs",
      "distance_miles", "suggested")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "active_jobs")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "distance_miles")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "suggested")

  @Volatile
  private var constructorRef: Constructor<ApiRider>? = null

  override fun fromJson(reader: JsonReader): ApiRider {
    var id: Long = 0L
    var name: String? = null
    var active_jobs: Int? = null
    var distance_miles: Double? = null
    var suggested: Boolean? = null
    // Bits 0 to 4 track id, name, active_jobs, distance_miles and suggested, and a bit still set
    // after the loop means that key was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          // name may be omitted, in which case ApiRider's default empty string is used, but an
          // explicit JSON null aborts parsing with an error naming the field.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          active_jobs = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          distance_miles = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          suggested = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
      }
    }
    reader.endObject()
    // -32 is -1 with bits 0 to 4 cleared. The cast of name holds because bit 1 is cleared only
    // after a non-null name has been stored. For example, {"id":7} leaves mask0 = -2, so the else
    // branch yields id 7, name "" and three nulls.
    return if (mask0 == -32) {
      ApiRider(
          id = id,
          name = name as String,
          active_jobs = active_jobs,
          distance_miles = distance_miles,
          suggested = suggested
      )
    } else {
      // The types must match the defaults-aware constructor: the five property types, boxed for
      // the nullable ones, then the Int mask and the marker.
      val localConstructor: Constructor<ApiRider> = this.constructorRef ?:
          ApiRider::class.java.getDeclaredConstructor(Long::class.java, String::class.java,
          Int::class.javaObjectType, Double::class.javaObjectType, Boolean::class.javaObjectType,
          Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker slot, and mask0 picks which parameters take defaults.
      localConstructor.newInstance(
          id,
          name,
          active_jobs,
          distance_miles,
          suggested,
          mask0,
          null
      )
    }
  }

  /**
   * A null rider is rejected; use nullSafe() to write null values.
   */
  override fun toJson(writer: JsonWriter, value_: ApiRider?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("active_jobs")
    nullableIntAdapter.toJson(writer, value_.active_jobs)
    writer.name("distance_miles")
    nullableDoubleAdapter.toJson(writer, value_.distance_miles)
    writer.name("suggested")
    nullableBooleanAdapter.toJson(writer, value_.suggested)
    writer.endObject()
  }

  /**
   * A capacity of 30 is exactly the length of the text: 20 + 1 + 8 + 1 characters.
   */
  override fun toString(): String = buildString(30) { append("GeneratedJsonAdapter(").append("ApiRider").append(')') }
}
