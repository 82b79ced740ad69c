/*
 * Reads and writes the JSON object for DispatchPresetsResponse, mapping its one "presets" key
 * through a Moshi adapter for lists of ApiDispatchPreset. fromJson records in a bitmask whether
 * the key was read. If it was, fromJson calls the normal constructor. If not, it calls the Kotlin
 * defaults constructor by reflection and caches that constructor in constructorRef. toJson writes
 * the same key back.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DispatchPresetsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DispatchPresetsResponse>() {
  /**
   * Index 0 from selectName means "presets", so this order must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("presets")

  private val listOfApiDispatchPresetAdapter: JsonAdapter<List<ApiDispatchPreset>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiDispatchPreset::class.java),
      emptySet(), "presets")

  @Volatile
  private var constructorRef: Constructor<DispatchPresetsResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("DispatchPresetsResponse").append(')') }

  override fun fromJson(reader: JsonReader): DispatchPresetsResponse {
    var presets: List<ApiDispatchPreset>? = null
    // Starts as -1 with every bit set, and a set bit tells the defaults constructor to use that
    // parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws instead of falling back to a default, and a repeated key overwrites
          // the earlier list.
          presets = listOfApiDispatchPresetAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("presets", "presets", reader)
          // Clearing bit 0 leaves -2 (0xfffffffe), which marks presets as read.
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
    // The mask equals -2 only when presets was read, so presets!! cannot fail in this branch.
    if (mask0 == 0xfffffffe.toInt()) {
      return DispatchPresetsResponse(
        presets = presets!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef
          ?: DispatchPresetsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
          }
      return localConstructor.newInstance(
          presets,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DispatchPresetsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("presets")
    listOfApiDispatchPresetAdapter.toJson(writer, value_.presets)
    writer.endObject()
  }
}
