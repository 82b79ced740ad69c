/*
 * Converts SavedDispatch to and from a JSON object with eight named properties. fromJson gathers
 * the recognised fields into locals and records in a bit mask which of the last five were present.
 * After the object closes, it builds the result through the plain constructor when all five
 * appeared, or otherwise through a reflectively found constructor that takes the mask. toJson
 * writes all eight properties in a fixed order.
 */
package shop.vybz.merchant.core.dispatch

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SavedDispatchJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedDispatch>() {
  /**
   * Indices follow this order, and selectName returns -1 for any other name, which the last branch
   * of fromJson handles.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "dropLat", "dropLng",
      "dropLabel", "dropPhone", "dropAddress", "itemDescription", "note")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "dropLat")

  /**
   * Serves the four optional text fields, where a JSON null is stored as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "dropLabel")

  /**
   * Looked up once and reused for later reads that need the mask-taking constructor; a race
   * between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SavedDispatch>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("SavedDispatch").append(')') }

  override fun fromJson(reader: JsonReader): SavedDispatch {
    var name: String? = null
    var dropLat: Double? = null
    var dropLng: Double? = null
    var dropLabel: String? = null
    var dropPhone: String? = null
    var dropAddress: String? = null
    var itemDescription: String? = null
    var note: String? = null
    // Every bit starts set, and each of fields 3 to 7 clears its own bit when read, so a set bit
    // marks an absent value; for example, JSON with only dropLabel and note among those fields
    // leaves 0xffffff77.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A required field sent as JSON null fails here; one that is absent fails only after the
        // object ends, through missingProperty.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> dropLat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dropLat",
            "dropLat", reader)
        2 -> dropLng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dropLng",
            "dropLng", reader)
        3 -> {
          dropLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          dropPhone = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          dropAddress = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          itemDescription = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("itemDescription", "itemDescription", reader)
          // Because null is rejected above, a cleared bit 6 guarantees itemDescription is
          // non-null, which the cast in the direct path relies on.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          note = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unmatched name must be consumed before its value can be skipped.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff07 is -1 with bits 3 to 7 cleared; bits 0 to 2 are never touched, since the first
    // three fields are null-checked on their own.
    if (mask0 == 0xffffff07.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return SavedDispatch(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        dropLat = dropLat ?: throw Util.missingProperty("dropLat", "dropLat", reader),
        dropLng = dropLng ?: throw Util.missingProperty("dropLng", "dropLng", reader),
        dropLabel = dropLabel,
        dropPhone = dropPhone,
        dropAddress = dropAddress,
        itemDescription = itemDescription as String,
        note = note)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
      val localConstructor: Constructor<SavedDispatch> = this.constructorRef ?:
          SavedDispatch::class.java.getDeclaredConstructor(String::class.java, Double::class.java,
          Double::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Passing the mask lets the constructor use its own default for each field whose bit is
      // still set; the final null fills the marker parameter.
      return localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          dropLat ?: throw Util.missingProperty("dropLat", "dropLat", reader),
          dropLng ?: throw Util.missingProperty("dropLng", "dropLng", reader),
          dropLabel,
          dropPhone,
          dropAddress,
          itemDescription,
          note,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SavedDispatch?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All eight properties are written every time, so values filled from defaults on read appear
    // explicitly on write.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("dropLat")
    doubleAdapter.toJson(writer, value_.dropLat)
    writer.name("dropLng")
    doubleAdapter.toJson(writer, value_.dropLng)
    writer.name("dropLabel")
    nullableStringAdapter.toJson(writer, value_.dropLabel)
    writer.name("dropPhone")
    nullableStringAdapter.toJson(writer, value_.dropPhone)
    writer.name("dropAddress")
    nullableStringAdapter.toJson(writer, value_.dropAddress)
    writer.name("itemDescription")
    stringAdapter.toJson(writer, value_.itemDescription)
    writer.name("note")
    nullableStringAdapter.toJson(writer, value_.note)
    writer.endObject()
  }
}
