/*
 * Reads and writes ApiMenuTimes JSON with two nullable string keys, skipping unknown ones.
 * fromJson clears a mask bit for each key it finds. It then builds the object directly when both
 * are present, or through a cached, reflected default-argument constructor that supplies null for
 * a missing key. toJson writes both keys back.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMenuTimesJsonAdapter(moshi: Moshi) : JsonAdapter<ApiMenuTimes>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "start",
        "end",
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "start")

    @Volatile
    private var constructorRef: Constructor<ApiMenuTimes>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiMenuTimes)"

    override fun fromJson(reader: JsonReader): ApiMenuTimes? {
        var start: String? = null
        var end: String? = null

        var mask = -1 // A cleared bit marks a property read from JSON; set bits take the constructor default.

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() } // Unknown name, skip it.
                // An explicit JSON null is stored like any other value and still clears the bit.
                0 -> { start = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 0).inv() }
                1 -> { end = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 1).inv() }
            }
        }
        reader.endObject()

        // Both keys present gives -4. If only start came, the mask is -2 and end takes its null
        // default through the fallback.
        if (mask == -4) {
            return ApiMenuTimes(start, end)
        }
        // Looked up once and kept in the volatile field. The trailing Int and marker are the
        // default-argument mask and a null placeholder.
        val localConstructor = constructorRef ?: ApiMenuTimes::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return localConstructor.newInstance(
            start,
            end,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: ApiMenuTimes?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are written in a fixed order, and null values are handed to the writer as
        // null.
        writer.beginObject()
        writer.name("start"); nullableStringAdapter.toJson(writer, value.start)
        writer.name("end"); nullableStringAdapter.toJson(writer, value.end)
        writer.endObject()
    }
}
