/*
 * Reads and writes PushTokenResponse as a JSON object with one optional "status" member and skips
 * any other members. fromJson records in mask0 whether status appeared. If it did, fromJson calls
 * the plain constructor. If not, it calls the defaults-filling constructor, which is looked up by
 * reflection and cached in constructorRef.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PushTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PushTokenResponse>() {
  /**
   * selectName gives 0 for "status" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  @Volatile
  private var constructorRef: Constructor<PushTokenResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PushTokenResponse").append(')') }

  override fun fromJson(reader: JsonReader): PushTokenResponse {
    var status: String? = null
    // Starts at -1 with all bits set. Clearing bit 0 marks status as read, and a bit still set
    // tells the constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (
        reader.selectName(options)
      ) {
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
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
    // For {"status":"ok"} the mask becomes -1 and 0xfffffffe, which equals 0xfffffffe, so the
    // plain constructor runs. For {} the mask stays -1, and the reflective path leaves status at
    // its null default.
    if (mask0 == 0xfffffffe.toInt()) {
      return PushTokenResponse(
        status = status,
      )
    } else {
      val localConstructor: Constructor<PushTokenResponse> = this.constructorRef ?:
          PushTokenResponse::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          status,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PushTokenResponse?) {
    // A null value is rejected here, and the name is always written even when status is null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
