/*
 * Converts JSON to and from CancellationsResponse, where both fields are non-null. fromJson
 * matches the keys cancellation_requests and total, rejects an explicit null for either, and
 * clears a mask bit for each key it sees. The plain constructor is used only when both keys
 * appear; otherwise a cached reflective constructor applies the declared defaults of an empty list
 * and zero.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CancellationsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CancellationsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cancellation_requests", "total")

  private val listOfApiCancellationAdapter: JsonAdapter<List<ApiCancellation>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiCancellation::class.java),
      emptySet(), "cancellation_requests")

  private val longAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "total")

  @Volatile
  private var constructorRef: Constructor<CancellationsResponse>? = null

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("CancellationsResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): CancellationsResponse {
    var cancellation_requests: List<ApiCancellation>? = null
    // Starts at 0L but is only passed along; when the key is absent, the constructor's own default
    // decides the value.
    var total: Long? = 0L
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
          cancellation_requests = listOfApiCancellationAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("cancellation_requests", "cancellation_requests", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          total = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("total", "total", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // Example: {"total": 5} leaves mask0 at -3 with bit 0 set, so the reflective path supplies an
    // empty list.
    if (mask0 == 0xfffffffc.toInt()) {
      return CancellationsResponse(
        cancellation_requests as List<ApiCancellation>,
        total!!
      )
    }
    var localConstructor = this.constructorRef
    if (localConstructor == null) {
      // The parameter types mirror that constructor: the list, a primitive long, the int mask and
      // the marker type.
      localConstructor =
          CancellationsResponse::class.java.getDeclaredConstructor(List::class.java,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    return localConstructor.newInstance(
        cancellation_requests,
        total,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CancellationsResponse?) {
    // Refuses null; callers that need nullable output must wrap this adapter with nullSafe().
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cancellation_requests")
    listOfApiCancellationAdapter.toJson(writer, `value`.cancellation_requests)
    writer.name("total")
    longAdapter.toJson(writer, `value`.total)
    writer.endObject()
  }
}
