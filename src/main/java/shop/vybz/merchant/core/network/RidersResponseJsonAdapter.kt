/*
 * Converts RidersResponse to and from a JSON object whose only known member is "riders", decoded
 * through a List<ApiRider> adapter from the supplied Moshi. Unknown members are skipped. A
 * "riders" that is present but null fails. A missing "riders" falls back to the empty-list default
 * through a reflectively found constructor, which is cached in constructorRef.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RidersResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RidersResponse>() {
  /**
   * Index 0 is "riders", and -1 means any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("riders")

  private val listOfApiRiderAdapter: JsonAdapter<List<ApiRider>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiRider::class.java), emptySet(),
      "riders")

  @Volatile
  private var constructorRef: Constructor<RidersResponse>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("RidersResponse").append(')') }

  override fun fromJson(reader: JsonReader): RidersResponse {
    var riders: List<ApiRider>? = null
    // Bit 0 stays set until riders is read, and a set bit means the constructor fills in its
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (
        reader.selectName(options)
      ) {
        0 -> {
          // An explicit JSON null here throws the error built by Util.unexpectedNull rather than
          // falling back to the empty-list default.
          riders = listOfApiRiderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("riders",
              "riders", reader)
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
    if (mask0 == 0xfffffffe.toInt()) {
      return RidersResponse(
        riders = riders!!,
      )
    } else {
      // For {} the mask is still -1. Passing it with a null list lets the synthetic constructor
      // substitute emptyList().
      val localConstructor: Constructor<RidersResponse> = this.constructorRef ?:
          RidersResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          riders,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: RidersResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("riders")
    listOfApiRiderAdapter.toJson(writer, value.riders)
    writer.endObject()
  }
}
