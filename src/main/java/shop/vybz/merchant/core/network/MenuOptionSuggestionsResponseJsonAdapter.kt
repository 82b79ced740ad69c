/*
 * Reads and writes the JSON object for MenuOptionSuggestionsResponse, whose "serve_with" and
 * "sides" keys share one Moshi adapter for lists of ApiDishOption. fromJson clears one mask bit
 * for each key it reads. When both keys arrive, it builds the object directly. Otherwise it calls
 * the Kotlin defaults constructor through reflection, so a missing list takes its emptyList
 * default. That constructor is looked up once and kept in constructorRef.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class MenuOptionSuggestionsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MenuOptionSuggestionsResponse>() {
  /**
   * Positions 0 and 1 must line up with the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("serve_with", "sides")

  private val listOfApiDishOptionAdapter: JsonAdapter<List<ApiDishOption>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiDishOption::class.java),
      emptySet(), "serve_with")

  @Volatile
  private var constructorRef: Constructor<MenuOptionSuggestionsResponse>? = null

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("MenuOptionSuggestionsResponse").append(')') }

  override fun fromJson(reader: JsonReader): MenuOptionSuggestionsResponse {
    var serveWith: List<ApiDishOption>? = null
    var sides: List<ApiDishOption>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          serveWith = listOfApiDishOptionAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("serve_with", "serve_with", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          sides = listOfApiDishOptionAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("sides", "sides", reader)
          // Clears bit 1, so once bit 0 is also cleared the mask is 0xfffffffc (-4).
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: a body with only "sides" leaves 0xfffffffe, so this check fails and serve_with
    // comes out as its empty default.
    if (mask0 == 0xfffffffc.toInt()) {
      return MenuOptionSuggestionsResponse(
        serve_with = serveWith!!,
        sides = sides!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef
          ?: MenuOptionSuggestionsResponse::class.java.getDeclaredConstructor(List::class.java,
              List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
          }
      // serveWith may still be null here, but its set bit in mask0 makes the constructor use the
      // default instead of this argument.
      return localConstructor.newInstance(
          serveWith,
          sides,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: MenuOptionSuggestionsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("serve_with")
    listOfApiDishOptionAdapter.toJson(writer, value_.serve_with)
    writer.name("sides")
    listOfApiDishOptionAdapter.toJson(writer, value_.sides)
    writer.endObject()
  }
}
