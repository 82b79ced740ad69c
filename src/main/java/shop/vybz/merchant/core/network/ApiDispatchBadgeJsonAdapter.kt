/*
 * Converts an ApiDispatchBadge to and from a JSON object with snake_case keys. fromJson accepts
 * fields in any order and clears one bit of an int mask for each property it reads. If all eleven
 * arrived, it calls the ordinary constructor; otherwise it calls the default-argument constructor
 * through reflection, looked up once and cached, and passes it that mask. toJson writes all eleven
 * keys in a fixed order using the same per-type adapters.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiDispatchBadgeJsonAdapter(moshi: Moshi) : JsonAdapter<ApiDispatchBadge>() {
    /**
     * selectName returns a name's position in this list, and the when branches and mask bits in
     * fromJson depend on those positions, so any reordering must renumber both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "kind",
        "transaction_id",
        "drop_mode",
        "status",
        "drop_lat",
        "drop_lng",
        "last_customer_at",
        "item_description",
        "assigned_courier_user_id",
        "dispatched_at",
    )
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "kind")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "transaction_id")
    /**
     * Boxed Double and Long are requested here, unlike the primitive long for id, so a JSON null
     * is kept as null; each adapter serves every property of its type.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "drop_lat")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "assigned_courier_user_id")

    /**
     * Set when the first object that lacks a property is read; it is volatile so other threads see
     * it, and a race between threads only repeats the lookup.
     */
    @Volatile private var constructorRef: Constructor<ApiDispatchBadge>? = null

    override fun fromJson(reader: JsonReader): ApiDispatchBadge {
        var id: Long = 0L
        var kindValue: String? = null
        var transactionId: String? = null
        var dropMode: String? = null
        var statusValue: String? = null
        var dropLat: Double? = null
        var dropLng: Double? = null
        var lastCustomerAt: String? = null
        var itemDescription: String? = null
        var assignedCourierUserId: Long? = null
        var dispatchedAt: String? = null
        // One bit per property; a bit is cleared once that property has been read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their value, so extra fields do not
            // fail the parse.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Bit n pairs with option index n, so this branch clears bit 0, and index 3 below
                // clears the 8s bit with 0xfffffff7; a JSON null here throws instead of using a
                // default, and a repeated key overwrites the earlier value.
                0 -> { id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader); mask = mask and 0xfffffffe.toInt() }
                1 -> { kindValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "kind", reader); mask = mask and 0xfffffffd.toInt() }
                2 -> { transactionId = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffb.toInt() }
                3 -> { dropMode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drop_mode", "drop_mode", reader); mask = mask and 0xfffffff7.toInt() }
                4 -> { statusValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader); mask = mask and 0xffffffef.toInt() }
                5 -> { dropLat = nullableDoubleAdapter.fromJson(reader); mask = mask and 0xffffffdf.toInt() }
                6 -> { dropLng = nullableDoubleAdapter.fromJson(reader); mask = mask and 0xffffffbf.toInt() }
                7 -> { lastCustomerAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffff7f.toInt() }
                8 -> { itemDescription = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffeff.toInt() }
                9 -> { assignedCourierUserId = nullableLongAdapter.fromJson(reader); mask = mask and 0xfffffdff.toInt() }
                10 -> { dispatchedAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffbff.toInt() }
                else -> {}
            }
        }
        reader.endObject()
        // All eleven properties were present: no defaults needed.
        if (mask == -2048) {
            // -2048 is 0xFFFFF800, with bits 0 to 10 all cleared; reading only id and kind leaves
            // -4, which takes the reflective path instead. The casts hold because each non-null
            // property's branch either assigned it or threw.
            return ApiDispatchBadge(
                id = id,
                kind = kindValue as String,
                transaction_id = transactionId,
                drop_mode = dropMode as String,
                status = statusValue as String,
                drop_lat = dropLat,
                drop_lng = dropLng,
                last_customer_at = lastCustomerAt,
                item_description = itemDescription,
                assigned_courier_user_id = assignedCourierUserId,
                dispatched_at = dispatchedAt,
            )
        }
        // The parameter types must match the constructor exactly: primitive long for id, boxed
        // Double and Long for the nullable numbers, then the int mask and the marker type.
        val localCtor = constructorRef ?: ApiDispatchBadge::class.java.getDeclaredConstructor(
            java.lang.Long.TYPE, String::class.java, String::class.java, String::class.java, String::class.java,
            java.lang.Double::class.java, java.lang.Double::class.java, String::class.java, String::class.java,
            java.lang.Long::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Properties whose mask bit is still set are passed as their initial 0 or null, and the
        // constructor substitutes that parameter's default; the final null fills the marker slot.
        return localCtor.newInstance(
            id, kindValue, transactionId, dropMode, statusValue,
            dropLat, dropLng, lastCustomerAt, itemDescription,
            assignedCourierUserId, dispatchedAt, mask, null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiDispatchBadge?) {
        // A null badge can be written only through nullSafe(), which emits JSON null before this
        // method is reached.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("kind"); stringAdapter.toJson(writer, value_.kind)
        writer.name("transaction_id"); nullableStringAdapter.toJson(writer, value_.transaction_id)
        writer.name("drop_mode"); stringAdapter.toJson(writer, value_.drop_mode)
        writer.name("status"); stringAdapter.toJson(writer, value_.status)
        writer.name("drop_lat"); nullableDoubleAdapter.toJson(writer, value_.drop_lat)
        writer.name("drop_lng"); nullableDoubleAdapter.toJson(writer, value_.drop_lng)
        writer.name("last_customer_at"); nullableStringAdapter.toJson(writer, value_.last_customer_at)
        writer.name("item_description"); nullableStringAdapter.toJson(writer, value_.item_description)
        writer.name("assigned_courier_user_id"); nullableLongAdapter.toJson(writer, value_.assigned_courier_user_id)
        writer.name("dispatched_at"); nullableStringAdapter.toJson(writer, value_.dispatched_at)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ApiDispatchBadge)"
}
