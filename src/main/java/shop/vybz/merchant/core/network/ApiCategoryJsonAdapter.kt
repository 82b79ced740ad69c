/*
 * Converts ApiCategory to and from a JSON object with Moshi. fromJson matches names by index and
 * records in a three-bit mask which of id, name and parent_id appeared. When all three appeared it
 * calls the constructor directly; otherwise a cached reflective constructor supplies defaults for
 * the missing ones. toJson writes the three fields in declaration order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiCategoryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiCategory>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "name", "parent_id")

    /**
     * This adapter is shared by id and name. Both are non-null, so each branch throws on a null
     * value rather than storing it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "parent_id")

    @Volatile
    private var constructorRef: Constructor<ApiCategory>? = null

    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("ApiCategory").append(')')
        }

    override fun fromJson(reader: JsonReader): ApiCategory {
        // Each cleared bit marks a property read from JSON; set bits fall back to defaults.
        var _flag: Int = -1
        var id: String = ""
        var name: String = ""
        var parent_id: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    _flag = _flag and 0x1.inv()
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    _flag = _flag and 0x2.inv()
                }
                2 -> {
                    parent_id = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x4.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 is -1 with its low three bits cleared, which means all three fields were present.
        // JSON with only id leaves the mask at -2, so the reflective constructor gives name its
        // default and parent_id null.
        if (_flag == -8) {
            return ApiCategory(
                id = id,
                name = name,
                parent_id = parent_id,
            )
        }
        // The constructor is looked up once and cached. Its parameter list is the three fields,
        // then the int mask and the marker; a mismatched list would make the lookup throw
        // NoSuchMethodException.
        val localConstructor: Constructor<ApiCategory> = this.constructorRef
            ?: ApiCategory::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id,
            name,
            parent_id,
            _flag,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: ApiCategory?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        // parent_id is written even when null; the writer's serializeNulls setting decides whether
        // it appears.
        writer.name("parent_id")
        nullableStringAdapter.toJson(writer, value.parent_id)
        writer.endObject()
    }
}
