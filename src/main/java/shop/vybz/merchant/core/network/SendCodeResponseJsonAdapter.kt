/*
 * Reads and writes SendCodeResponse as a JSON object with the keys sent and ttl_minutes. fromJson
 * walks the object once and records in a bit mask which keys appeared. It then builds the result
 * either with the plain constructor or with a cached reflective one that fills in defaults for
 * absent keys. toJson always writes both keys in a fixed order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SendCodeResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SendCodeResponse>() {
  /**
   * The position of each name here is the index that selectName returns: 0 for sent and 1 for
   * ttl_minutes, while any other key gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sent", "ttl_minutes")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "sent")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "ttl_minutes")

  /**
   * Holds the defaults constructor after its first reflective lookup, so later calls skip
   * getDeclaredConstructor; it is volatile so that a reference stored by one thread is seen by
   * others.
   */
  @Volatile
  private var constructorRef: Constructor<SendCodeResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"SendCodeResponse"})"

  override fun fromJson(reader: JsonReader): SendCodeResponse {
    var sent: Boolean? = false
    var ttl_minutes: Long? = null
    // Every bit still set marks a parameter whose key was absent, with bit 0 for sent and bit 1
    // for ttl_minutes.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sent = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("sent", "sent", reader)
          mask = mask and 0b1.inv()
        }
        1 -> {
          ttl_minutes = nullableLongAdapter.fromJson(reader)
          mask = mask and 0b10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing both bits from -1 leaves -4, meaning every value came from the JSON. Here sent is
    // non-null because branch 0 throws on a JSON null.
    if (mask == -4) {
      return SendCodeResponse(
        sent = sent!!,
        ttl_minutes = ttl_minutes
      )
    } else {
      // The constructor with a trailing mask and marker applies defaults for each bit still set.
      // For example, {"sent": true} gives mask -2, so ttl_minutes takes its default while sent
      // comes from the JSON.
      val localConstructor: Constructor<SendCodeResponse> = this.constructorRef ?:
          SendCodeResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        sent,
        ttl_minutes,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SendCodeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sent")
    booleanAdapter.toJson(writer, value_.sent)
    writer.name("ttl_minutes")
    nullableLongAdapter.toJson(writer, value_.ttl_minutes)
    writer.endObject()
  }
}
