/*
 * Converts SavedDispatchList to and from a JSON object with a single items property, handing each
 * element to the adapter Moshi supplies for SavedDispatch. Reading records in one mask bit whether
 * items appeared. It uses the plain constructor when items was present and the mask-taking
 * constructor otherwise, so that the class default applies.
 */
package shop.vybz.merchant.core.dispatch

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedDispatchListJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedDispatchList>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val listOfSavedDispatchAdapter: JsonAdapter<List<SavedDispatch>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SavedDispatch::class.java),
      emptySet(), "items")

  @Volatile
  private var constructorRef: Constructor<SavedDispatchList>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SavedDispatchList").append(')') }

  override fun fromJson(reader: JsonReader): SavedDispatchList {
    var items: List<SavedDispatch>? = null
    // Bit 0 is cleared only when a non-null items list is read; for example, {} leaves -1, while
    // {"items":[]} gives 0xfffffffe.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          items = listOfSavedDispatchAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items",
              "items", reader)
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
    // The cast cannot fail here, because reaching this branch means items was assigned a non-null
    // list.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return SavedDispatchList(
        items = items as List<SavedDispatch>
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
      val localConstructor: Constructor<SavedDispatchList> = this.constructorRef ?:
          SavedDispatchList::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Reached only when items was absent; the mask of -1 tells the constructor to use its
      // default for items, and the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          items,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SavedDispatchList?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    // The list is always written, even when empty, so an object read without items is written back
    // with an empty array.
    listOfSavedDispatchAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
