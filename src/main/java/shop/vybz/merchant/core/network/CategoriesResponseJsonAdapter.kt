/*
 * Converts JSON to and from CategoriesResponse. fromJson reads only the categories key, skips
 * other keys and throws on an explicit null. It uses one mask bit to track whether the key
 * appeared: if it did, the plain constructor runs; otherwise a cached reflective constructor gives
 * the empty-list default. toJson always writes the categories key.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CategoriesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CategoriesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("categories")

  private val listOfApiCategoryAdapter: JsonAdapter<List<ApiCategory>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiCategory::class.java),
      emptySet(), "categories")

  @Volatile
  private var constructorRef: Constructor<CategoriesResponse>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CategoriesResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): CategoriesResponse {
    var categories: List<ApiCategory>? = null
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
          categories = listOfApiCategoryAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("categories", "categories", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.endObject()
    // With one field, only bit 0 matters, and -2 means the key was present. Example: {} or {"x":1}
    // keeps mask0 at -1, so the reflective path is taken.
    if (mask0 == 0xfffffffe.toInt()) {
      return CategoriesResponse(
        categories!!
      )
    }
    // Looked up once per adapter and kept in the volatile field for later calls.
    var localConstructor = this.constructorRef
    if (localConstructor == null) {
      localConstructor =
          CategoriesResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // The null fills the marker parameter; the mask tells the constructor to ignore the null
    // categories value.
    return localConstructor.newInstance(
        categories,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CategoriesResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("categories")
    listOfApiCategoryAdapter.toJson(writer, `value`.categories)
    writer.endObject()
  }
}
