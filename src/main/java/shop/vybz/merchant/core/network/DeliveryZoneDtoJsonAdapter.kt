/*
 * Converts DeliveryZoneDto to and from a JSON object with Moshi. fromJson reads keys in any order
 * and passes each value to its nested adapter. It clears one mask bit for each key it sees, and
 * that mask then picks either the plain constructor or Kotlin's default-argument constructor.
 * toJson writes the four keys in a fixed order. The reflective constructor is looked up once and
 * kept in a volatile field that all calls share.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeliveryZoneDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeliveryZoneDto>() {
  /**
   * selectName returns these indexes, so their order must match the 0 to 3 branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "polygon",
      "area_sq_miles", "updated_at")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val listOfListOfDoubleAdapter: JsonAdapter<List<List<Double>>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java,
      Double::class.javaObjectType)), emptySet(), "polygon")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "area_sq_miles")

  /**
   * Filled on first use; if two threads race, each may look it up, and the last store is kept.
   */
  @Volatile
  private var constructorRef: Constructor<DeliveryZoneDto>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DeliveryZoneDto").append(')') }

  public override fun fromJson(reader: JsonReader): DeliveryZoneDto {
    var name: String? = null
    var polygon: List<List<Double>>? = null
    var areaSqMiles: Double? = null
    var updatedAt: String? = null
    // All bits start set and each known key clears its own bit, so a bit still set afterwards
    // marks a property that should take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // name
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          // polygon
          polygon = listOfListOfDoubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("polygon", "polygon", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          // area_sq_miles
          areaSqMiles = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          // updated_at
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when all four low bits were cleared, meaning every key was present, so
    // polygon was assigned and the !! below cannot fail.
    if (mask0 == 0xfffffff0.toInt()) {
      return DeliveryZoneDto(
        name = name,
        polygon = polygon!!,
        area_sq_miles = areaSqMiles,
        updated_at = updatedAt,
      )
    } else {
      // If only name and polygon arrived, mask0 is 0xfffffffc, and bits 2 and 3 tell the
      // default-argument constructor to use null for area_sq_miles and updated_at.
      val localConstructor: Constructor<DeliveryZoneDto> = this.constructorRef ?:
          DeliveryZoneDto::class.java.getDeclaredConstructor(String::class.java,
          List::class.java, Double::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          name,
          polygon,
          areaSqMiles,
          updatedAt,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: DeliveryZoneDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("polygon")
    listOfListOfDoubleAdapter.toJson(writer, value_.polygon)
    writer.name("area_sq_miles")
    nullableDoubleAdapter.toJson(writer, value_.area_sq_miles)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updated_at)
    writer.endObject()
  }
}
