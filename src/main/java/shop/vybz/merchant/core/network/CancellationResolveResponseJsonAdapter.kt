/*
 * Turns JSON objects into CancellationResolveResponse values and back. fromJson reads the two
 * known keys through per-field adapters, skips any other key, and records in a bit mask which keys
 * appeared. When both appear it calls the plain constructor; otherwise it calls a reflective
 * constructor that takes the mask and gives absent fields their declared defaults. toJson writes
 * both keys in a fixed order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CancellationResolveResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CancellationResolveResponse>() {
  /**
   * The key order fixes what selectName returns: 0 is cancellation_request, 1 is message, and -1
   * is any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cancellation_request", "message")

  private val nullableApiCancellationAdapter: JsonAdapter<ApiCancellation?> =
      moshi.adapter(ApiCancellation::class.java, emptySet(), "cancellation_request")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "message")

  /**
   * Cached reflective constructor; two threads may both look it up, and whichever stores last is
   * kept.
   */
  @Volatile
  private var constructorRef: Constructor<CancellationResolveResponse>? = null

  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("CancellationResolveResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): CancellationResolveResponse {
    var cancellation_request: ApiCancellation? = null
    var message: String? = null
    // All bits start set; each key that is read clears its own bit, so a bit still set marks a
    // field to default.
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
          cancellation_request = nullableApiCancellationAdapter.fromJson(reader)
          // Clears bit 0; an explicit JSON null still counts as present.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // Both bits cleared gives -4. Example: if only message is present, mask0 is -3 with bit 0
    // still set, so the path below defaults cancellation_request.
    if (mask0 == 0xfffffffc.toInt()) {
      return CancellationResolveResponse(
        cancellation_request,
        message
      )
    }
    var localConstructor = this.constructorRef
    if (localConstructor == null) {
      localConstructor =
          CancellationResolveResponse::class.java.getDeclaredConstructor(
          ApiCancellation::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // The trailing null fills the marker parameter that tells this constructor apart from the
    // plain one.
    return localConstructor.newInstance(
        cancellation_request,
        message,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CancellationResolveResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cancellation_request")
    nullableApiCancellationAdapter.toJson(writer, `value`.cancellation_request)
    writer.name("message")
    nullableStringAdapter.toJson(writer, `value`.message)
    writer.endObject()
  }
}
