/*
 * Reads and writes ApiMenuOptions JSON. Both keys hold lists of ApiDishOption, decoded by one
 * shared list adapter, and unknown keys are skipped. fromJson tracks which keys it read in a mask.
 * It then uses the plain constructor or a reflected default-argument constructor that supplies
 * empty lists for missing keys. toJson always writes both lists.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMenuOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<ApiMenuOptions>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "serve_with",
        "sides",
    )

    private val listOfApiDishOptionAdapter: JsonAdapter<List<ApiDishOption>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ApiDishOption::class.java), emptySet(), "serve_with")

    @Volatile
    private var constructorRef: Constructor<ApiMenuOptions>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiMenuOptions)"

    override fun fromJson(reader: JsonReader): ApiMenuOptions? {
        var serve_with: List<ApiDishOption>? = null
        var sides: List<ApiDishOption>? = null

        var mask = -1 // A cleared bit marks a property read from JSON; set bits take the constructor default.

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() } // Unknown name, skip it.
                // A JSON null for either list throws an exception instead of being stored, because
                // the properties are non-null.
                0 -> {
                    serve_with = listOfApiDishOptionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("serve_with", "serve_with", reader)
                    mask = mask and (1 shl 0).inv()
                }
                1 -> {
                    sides = listOfApiDishOptionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sides", "sides", reader)
                    mask = mask and (1 shl 1).inv()
                }
            }
        }
        reader.endObject()

        // Clearing bits 0 and 1 of -1 gives -4, so both keys were read and both locals are
        // non-null, which makes the !! checks hold.
        if (mask == -4) {
            return ApiMenuOptions(serve_with!!, sides!!)
        }
        val localConstructor = constructorRef ?: ApiMenuOptions::class.java.getDeclaredConstructor(
            List::class.java,
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Here a key was absent. For example, a missing sides key leaves the mask at -2, and the
        // set bit 1 makes the constructor use emptyList for sides.
        return localConstructor.newInstance(serve_with, sides, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: ApiMenuOptions?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("serve_with"); listOfApiDishOptionAdapter.toJson(writer, value.serve_with)
        writer.name("sides"); listOfApiDishOptionAdapter.toJson(writer, value.sides)
        writer.endObject()
    }
}
