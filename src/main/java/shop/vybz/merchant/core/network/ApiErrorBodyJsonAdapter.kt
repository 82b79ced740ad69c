/*
 * Reads and writes ApiErrorBody JSON by matching five known keys, skipping any others, and passing
 * each value through shared nullable adapters. fromJson records in a bit mask which keys it saw.
 * It then calls the plain constructor if all five were present. Otherwise it calls a
 * default-argument constructor, found by reflection and cached, which fills in the rest.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiErrorBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ApiErrorBody>() {

    /**
     * The order here fixes the indices that selectName returns: 0 is error and 4 is message,
     * matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "error",
        "error_description",
        "code",
        "retry_in",
        "message",
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")
    /**
     * The boxed Long type lets a JSON null read as null instead of failing on a primitive.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "retry_in")

    /**
     * Filled on the first fallback. Volatile lets other threads see the lookup, and a race only
     * repeats it.
     */
    @Volatile
    private var constructorRef: Constructor<ApiErrorBody>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiErrorBody)"

    override fun fromJson(reader: JsonReader): ApiErrorBody? {
        var error: String? = null
        var error_description: String? = null
        var code: String? = null
        var retry_in: Long? = null
        var message: String? = null

        var mask = -1 // A cleared bit marks a property read from JSON; set bits take the constructor default.

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() } // Unknown name, skip it.
                // If a key appears twice, the later value overwrites the earlier one.
                0 -> { error = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 0).inv() }
                1 -> { error_description = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 1).inv() }
                2 -> { code = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 2).inv() }
                3 -> { retry_in = nullableLongAdapter.fromJson(reader); mask = mask and (1 shl 3).inv() }
                4 -> { message = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 4).inv() }
            }
        }
        reader.endObject()

        // Clearing bits 0 to 4 of -1 leaves -32, so this holds only when all five keys appeared.
        // If retry_in is missing, bit 3 stays set, the mask is -24 and the fallback runs.
        if (mask == -32) {
            return ApiErrorBody(error, error_description, code, retry_in, message)
        }
        // Kotlin's default-argument constructor takes the five values, the mask whose set bits
        // pick defaults, and a marker passed as null.
        val localConstructor = constructorRef ?: ApiErrorBody::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaObjectType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return localConstructor.newInstance(error, error_description, code, retry_in, message, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: ApiErrorBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error"); nullableStringAdapter.toJson(writer, value.error)
        writer.name("error_description"); nullableStringAdapter.toJson(writer, value.error_description)
        writer.name("code"); nullableStringAdapter.toJson(writer, value.code)
        writer.name("retry_in"); nullableLongAdapter.toJson(writer, value.retry_in)
        writer.name("message"); nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
