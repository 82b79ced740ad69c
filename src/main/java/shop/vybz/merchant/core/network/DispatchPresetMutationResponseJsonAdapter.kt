/*
 * Reads and writes DispatchPresetMutationResponse with Moshi and passes the preset object to the
 * ApiDispatchPreset adapter that the Moshi instance supplies. fromJson clears one mask bit when
 * the preset key appears and skips any other key. toJson emits an object with the single preset
 * name.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DispatchPresetMutationResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DispatchPresetMutationResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("preset")

  private val nullableApiDispatchPresetAdapter: JsonAdapter<ApiDispatchPreset?> =
      moshi.adapter(ApiDispatchPreset::class.java, emptySet(), "preset")

  @Volatile
  private var constructorRef: Constructor<DispatchPresetMutationResponse>? = null

  public override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("DispatchPresetMutationResponse").append(')') }

  public override fun fromJson(reader: JsonReader): DispatchPresetMutationResponse {
    var preset: ApiDispatchPreset? = null
    // Only bit 0 is used: cleared means preset appeared, possibly as JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // preset
          preset = nullableApiDispatchPresetAdapter.fromJson(reader)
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
    // Taken when preset was present, so no default is needed.
    if (mask0 == 0xfffffffe.toInt()) {
      return DispatchPresetMutationResponse(
        preset = preset,
      )
    } else {
      // If preset is absent, mask0 is still -1 and the default-argument constructor sets preset to
      // null; the looked-up constructor is kept in constructorRef for later calls.
      val localConstructor: Constructor<DispatchPresetMutationResponse> =
          this.constructorRef ?:
          DispatchPresetMutationResponse::class.java.getDeclaredConstructor(ApiDispatchPreset::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      return localConstructor.newInstance(
          preset,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: DispatchPresetMutationResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("preset")
    nullableApiDispatchPresetAdapter.toJson(writer, value_.preset)
    writer.endObject()
  }
}
