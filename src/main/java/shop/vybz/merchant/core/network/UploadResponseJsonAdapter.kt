/*
 * Reads and writes UploadResponse as a JSON object with the keys image_url, video_url and key, all
 * nullable strings sharing one adapter. fromJson clears one bit of mask0 for each key it sees. A
 * response carrying all three keys builds the object directly. Any missing key sends it through
 * the cached reflective defaults constructor, with the mask telling Kotlin which parameters to
 * default.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UploadResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UploadResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("image_url", "video_url", "key")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "image_url")

  @Volatile
  private var constructorRef: Constructor<UploadResponse>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("UploadResponse").append(')') }

  override fun fromJson(reader: JsonReader): UploadResponse {
    var image_url: String? = null
    var video_url: String? = null
    var key: String? = null
    // Bit 0 is image_url, bit 1 is video_url and bit 2 is key; a repeated key just overwrites the
    // value and clears the same bit again.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          image_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          video_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          key = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 has the low three bits clear, meaning all three keys were seen. With only
    // image_url present the mask is 0xfffffffe, so video_url and key take their declared null
    // defaults through the reflective constructor.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return UploadResponse(
          image_url = image_url,
          video_url = video_url,
          key = key
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<UploadResponse> = this.constructorRef ?:
          UploadResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      return localConstructor.newInstance(
          image_url,
          video_url,
          key,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UploadResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("image_url")
    // Whether a null value is written as an explicit null or dropped along with its name depends
    // on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.image_url)
    writer.name("video_url")
    nullableStringAdapter.toJson(writer, value_.video_url)
    writer.name("key")
    nullableStringAdapter.toJson(writer, value_.key)
    writer.endObject()
  }
}
