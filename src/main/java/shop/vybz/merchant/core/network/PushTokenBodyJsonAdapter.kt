/*
 * Converts PushTokenBody to and from JSON with one shared string adapter. The mask on the read
 * side tracks only platform, because token has no default and must always be present. A missing
 * token throws missingProperty on either construction path.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Mirrors [PushTokenBody] field for field.
 */
class PushTokenBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PushTokenBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token", "platform")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

  @Volatile
  private var constructorRef: Constructor<PushTokenBody>? = null

  /**
   * Capacity 35 equals the 21 + 13 + 1 characters of the built string.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PushTokenBody").append(')')
  }

  override fun fromJson(reader: JsonReader): PushTokenBody {
    var token: String? = null
    var platform: String? = null
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // This branch clears no mask bit; token has no default and plays no part in the defaults
          // constructor, so bit 0 just stays set.
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token", reader)
        }
        1 -> {
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform",
              reader)
          mask = mask and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // True only when platform was read, as in {"token":"t","platform":"ios"}; then the primary
    // constructor runs directly.
    if (mask == 0xfffffffd.toInt()) {
      // All parameters present, no need to use constructor
      token ?: throw Util.missingProperty("token", "token", reader)
      return PushTokenBody(
          token,
          platform!!
      )
    }
    // Example: {"token":"t"} leaves mask at -1, so this path runs and platform takes its default
    // "android".
    val localConstructor = this.constructorRef ?:
        PushTokenBody::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        token ?: throw Util.missingProperty("token", "token", reader),
        platform,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: PushTokenBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.endObject()
  }
}
