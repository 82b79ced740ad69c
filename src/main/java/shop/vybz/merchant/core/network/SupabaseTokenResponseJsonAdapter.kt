/*
 * Converts SupabaseTokenResponse to and from JSON with two required token strings and three
 * optional fields. fromJson reads keys in any order, skips unknown ones, and clears a mask bit for
 * each optional key it sees. After the object ends, the mask chooses between the plain constructor
 * and a cached one that applies defaults. toJson writes all five keys.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SupabaseTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SupabaseTokenResponse>() {
  /**
   * The when branches below rely on each name's position in this list, so reordering these names
   * means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token",
      "token_type", "expires_in", "expires_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "access_token")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "token_type")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "expires_in")

  /**
   * The defaults constructor is looked up once by reflection and cached; the field is volatile so
   * a value stored on one thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<SupabaseTokenResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"SupabaseTokenResponse"})"

  override fun fromJson(reader: JsonReader): SupabaseTokenResponse {
    var access_token: String? = null
    var refresh_token: String? = null
    var token_type: String? = null
    var expires_in: Long? = null
    var expires_at: Long? = null
    // All bits start set. Bits 2, 3 and 4 are cleared when token_type, expires_in and expires_at
    // appear, and bits 0 and 1 are never touched.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          access_token = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("access_token", "access_token", reader)
        }
        1 -> {
          refresh_token = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("refresh_token", "refresh_token", reader)
        }
        2 -> {
          token_type = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even for an explicit JSON null, so a present null counts as given
          // rather than defaulted.
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          expires_in = nullableLongAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          expires_at = nullableLongAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe3 is -1 with bits 2, 3 and 4 cleared, meaning all three optional keys appeared.
    if (mask == 0xffffffe3.toInt()) {
      return SupabaseTokenResponse(
        access_token = access_token ?: throw Util.missingProperty("access_token", "access_token",
            reader),
        refresh_token = refresh_token ?: throw Util.missingProperty("refresh_token",
            "refresh_token", reader),
        token_type = token_type,
        expires_in = expires_in,
        expires_at = expires_at
      )
    } else {
      // For example, a body with only the two tokens and expires_in gives mask 0xfffffff7, so
      // token_type and expires_at take their defaults.
      val localConstructor: Constructor<SupabaseTokenResponse> = this.constructorRef ?:
          SupabaseTokenResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Long::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        access_token ?: throw Util.missingProperty("access_token", "access_token", reader),
        refresh_token ?: throw Util.missingProperty("refresh_token", "refresh_token", reader),
        token_type,
        expires_in,
        expires_at,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SupabaseTokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value_.access_token)
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value_.refresh_token)
    writer.name("token_type")
    nullableStringAdapter.toJson(writer, value_.token_type)
    writer.name("expires_in")
    nullableLongAdapter.toJson(writer, value_.expires_in)
    writer.name("expires_at")
    nullableLongAdapter.toJson(writer, value_.expires_at)
    writer.endObject()
  }
}
