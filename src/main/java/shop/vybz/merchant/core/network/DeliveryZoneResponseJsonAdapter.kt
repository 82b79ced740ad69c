/*
 * Reads and writes DeliveryZoneResponse with Moshi and hands the nested zone object to the
 * DeliveryZoneDto adapter that the Moshi instance supplies. fromJson tracks in one mask bit
 * whether the zone key appeared. Any other key is skipped. toJson writes zone through the same
 * nested adapter.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeliveryZoneResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeliveryZoneResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("zone")

  private val nullableDeliveryZoneDtoAdapter: JsonAdapter<DeliveryZoneDto?> =
      moshi.adapter(DeliveryZoneDto::class.java, emptySet(), "zone")

  @Volatile
  private var constructorRef: Constructor<DeliveryZoneResponse>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("DeliveryZoneResponse").append(')') }

  public override fun fromJson(reader: JsonReader): DeliveryZoneResponse {
    var zone: DeliveryZoneDto? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // zone
          zone = nullableDeliveryZoneDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Bit 0 is cleared whenever zone was present, even as null, so the primary constructor runs.
    if (mask0 == 0xfffffffe.toInt()) {
      return DeliveryZoneResponse(
        zone = zone,
      )
    } else {
      // Reached only when zone was absent: mask0 stays 0xffffffff, the default-argument
      // constructor fills zone with null, and the constructor is cached in constructorRef after
      // the first lookup.
      val localConstructor: Constructor<DeliveryZoneResponse> = this.constructorRef ?:
          DeliveryZoneResponse::class.java.getDeclaredConstructor(DeliveryZoneDto::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      return localConstructor.newInstance(
          zone,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: DeliveryZoneResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("zone")
    nullableDeliveryZoneDtoAdapter.toJson(writer, value_.zone)
    writer.endObject()
  }
}
