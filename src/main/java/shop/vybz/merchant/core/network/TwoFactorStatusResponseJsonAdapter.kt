/*
 * Converts TwoFactorStatusResponse to and from a JSON object with the single key
 * two_factor_enabled. Reading fills a local value and a bit mask that records whether the key
 * appeared. When the key appeared, it calls the plain constructor. When it did not, it calls the
 * Kotlin defaults constructor, found by reflection and cached in constructorRef. Writing always
 * emits the key.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TwoFactorStatusResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TwoFactorStatusResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("two_factor_enabled")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "two_factor_enabled")

  @Volatile
  private var constructorRef: Constructor<TwoFactorStatusResponse>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("TwoFactorStatusResponse").append(')') }

  override fun fromJson(reader: JsonReader): TwoFactorStatusResponse {
    var two_factor_enabled: Boolean? = false
    // Each set bit marks a constructor parameter that should still take its default, so starting
    // at -1 means every parameter defaults until its key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here is rejected rather than treated as absent; only a missing key falls
          // back to the default.
          two_factor_enabled = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("two_factor_enabled", "two_factor_enabled", reader)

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
    // Only bit 0 belongs to a parameter, so 0xfffffffe means the key was read; an empty object {}
    // leaves -1 and takes the reflective path.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TwoFactorStatusResponse(
          two_factor_enabled = two_factor_enabled!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<TwoFactorStatusResponse> = this.constructorRef ?:
          TwoFactorStatusResponse::class.java.getDeclaredConstructor(Boolean::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      return localConstructor.newInstance(
          two_factor_enabled,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TwoFactorStatusResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("two_factor_enabled")
    booleanAdapter.toJson(writer, value_.two_factor_enabled)
    writer.endObject()
  }
}
