/*
 * Converts ApiCancellation to and from a JSON object through Moshi. fromJson matches each name
 * against the options table by position, decodes the value with a shared per-type adapter, and
 * clears one mask bit per field it sees. When all nine fields appeared it calls the constructor
 * directly. Otherwise it uses a cached reflective constructor that fills the missing fields with
 * the class defaults. toJson writes the fields in the same order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiCancellationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiCancellation>() {
    /**
     * The order of these names fixes the indices selectName returns: 0 is id and 8 is resolved_at,
     * so the when branches and mask bits must follow the same order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "sale_id", "status", "reason", "vendor_note", "product_name",
            "customer_name", "created_at", "resolved_at")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "sale_id")

    /**
     * One adapter serves every field of its type, so this String adapter reads all seven string
     * fields even though it is requested with the name status.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * The reflective constructor is looked up on the first partial object and then reused. It is
     * volatile so a thread sees a lookup made by another; two racing threads each store an equal
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ApiCancellation>? = null

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("ApiCancellation").append(')')
        }

    override fun fromJson(reader: JsonReader): ApiCancellation {
        // Each cleared bit marks a property read from JSON; set bits fall back to defaults.
        var _flag: Int = -1
        // These starting values are placeholders: when a field's bit stays set, the constructor
        // call replaces it with the class default.
        var id: Long = 0L
        var sale_id: Long? = null
        var status: String? = null
        var reason: String? = null
        var vendor_note: String? = null
        var product_name: String? = null
        var customer_name: String? = null
        var created_at: String? = null
        var resolved_at: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A null id throws instead of taking the default 0, because the property is
                    // non-null.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    _flag = _flag and 0x1.inv()
                }
                1 -> {
                    sale_id = nullableLongAdapter.fromJson(reader)
                    _flag = _flag and 0x2.inv()
                }
                2 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x4.inv()
                }
                3 -> {
                    reason = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x8.inv()
                }
                4 -> {
                    vendor_note = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x10.inv()
                }
                5 -> {
                    product_name = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x20.inv()
                }
                6 -> {
                    customer_name = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x40.inv()
                }
                7 -> {
                    created_at = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x80.inv()
                }
                8 -> {
                    resolved_at = nullableStringAdapter.fromJson(reader)
                    _flag = _flag and 0x100.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the value unread; skipValue consumes it, nested
                    // objects included, so the loop resumes at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -512 is -1 with bits 0 through 8 cleared, which means all nine fields were seen. If the
        // JSON had only id and status, the mask is -1 & ~0x1 & ~0x4 = -6, and the reflective path
        // runs instead.
        if (_flag == -512) {
            return ApiCancellation(
                id = id,
                sale_id = sale_id,
                status = status,
                reason = reason,
                vendor_note = vendor_note,
                product_name = product_name,
                customer_name = customer_name,
                created_at = created_at,
                resolved_at = resolved_at,
            )
        }
        // Kotlin's default-argument constructor takes the nine values plus an int mask and a
        // marker argument. The mask's set bits tell it which parameters to replace with their
        // declared defaults.
        val localConstructor: Constructor<ApiCancellation> = this.constructorRef
            ?: ApiCancellation::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                Long::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id,
            sale_id,
            status,
            reason,
            vendor_note,
            product_name,
            customer_name,
            created_at,
            resolved_at,
            _flag,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: ApiCancellation?) {
        // Writing a null value is refused here; callers must wrap the adapter with nullSafe to
        // emit a JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every field is written, nulls included; the writer's serializeNulls setting decides
        // whether null pairs appear in the output.
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("sale_id")
        nullableLongAdapter.toJson(writer, value.sale_id)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("reason")
        nullableStringAdapter.toJson(writer, value.reason)
        writer.name("vendor_note")
        nullableStringAdapter.toJson(writer, value.vendor_note)
        writer.name("product_name")
        nullableStringAdapter.toJson(writer, value.product_name)
        writer.name("customer_name")
        nullableStringAdapter.toJson(writer, value.customer_name)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value.created_at)
        writer.name("resolved_at")
        nullableStringAdapter.toJson(writer, value.resolved_at)
        writer.endObject()
    }
}
