/*
 * Converts an ApiDispatchPreset to and from a JSON object with snake_case keys. fromJson clears
 * one mask bit per property it reads. A complete object goes to the plain constructor. Any gap
 * sends the object to the default-argument constructor, found by reflection on first use and
 * cached, which fills the gaps from the defaults declared on ApiDispatchPreset. toJson emits all
 * eleven keys in declaration order with the same four adapters.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiDispatchPresetJsonAdapter(moshi: Moshi) : JsonAdapter<ApiDispatchPreset>() {
    /**
     * Each name's index here picks the when branch and mask bit that handle it; a twelfth property
     * needs a new branch, bit 11, and a full-object check of -4096 instead of -2048.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "drop_lat",
        "drop_lng",
        "drop_label",
        "drop_phone",
        "drop_address",
        "item_description",
        "note",
        "created_at",
        "updated_at",
    )
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Coordinates use the primitive double adapter, so, unlike the nullable strings, a JSON null
     * for drop_lat or drop_lng throws instead of becoming null.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "drop_lat")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "drop_label")

    /**
     * Cached after the first incomplete object is read; a race between threads only repeats the
     * lookup.
     */
    @Volatile private var constructorRef: Constructor<ApiDispatchPreset>? = null

    override fun fromJson(reader: JsonReader): ApiDispatchPreset {
        var id: Long = 0L
        var name: String? = null
        var dropLat: Double = 0.0
        var dropLng: Double = 0.0
        var dropLabel: String? = null
        var dropPhone: String? = null
        var dropAddress: String? = null
        var itemDescription: String? = null
        var note: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        // One bit per property; a bit is cleared once that property has been read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys outside the list give -1 and are skipped together with their value.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Index n clears bit n: id clears bit 0, and drop_lng at index 3 clears the 8s bit
                // via 0xfffffff7. A repeated key overwrites the earlier value.
                0 -> { id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader); mask = mask and 0xfffffffe.toInt() }
                1 -> { name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader); mask = mask and 0xfffffffd.toInt() }
                // A null coordinate is reported with the reader's path rather than defaulting to
                // 0.0.
                2 -> { dropLat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drop_lat", "drop_lat", reader); mask = mask and 0xfffffffb.toInt() }
                3 -> { dropLng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drop_lng", "drop_lng", reader); mask = mask and 0xfffffff7.toInt() }
                4 -> { dropLabel = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffef.toInt() }
                5 -> { dropPhone = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffdf.toInt() }
                6 -> { dropAddress = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffbf.toInt() }
                7 -> { itemDescription = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffff7f.toInt() }
                8 -> { note = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffeff.toInt() }
                9 -> { createdAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffdff.toInt() }
                10 -> { updatedAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffbff.toInt() }
                else -> {}
            }
        }
        reader.endObject()
        // All eleven properties were present: no defaults needed.
        if (mask == -2048) {
            // -2048 is 0xFFFFF800, so every one of bits 0 to 10 must be clear; the cast of name
            // holds because its branch either assigned it or threw.
            return ApiDispatchPreset(
                id = id,
                name = name as String,
                drop_lat = dropLat,
                drop_lng = dropLng,
                drop_label = dropLabel,
                drop_phone = dropPhone,
                drop_address = dropAddress,
                item_description = itemDescription,
                note = note,
                created_at = createdAt,
                updated_at = updatedAt,
            )
        }
        // Argument types follow the declared parameters exactly, primitive long and double
        // included, followed by the int mask and the marker type.
        val localCtor = constructorRef ?: ApiDispatchPreset::class.java.getDeclaredConstructor(
            java.lang.Long.TYPE, String::class.java, java.lang.Double.TYPE, java.lang.Double.TYPE,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Example: {"id":5,"name":"A"} leaves the mask at -4, with bits 2 to 10 set, so drop_lat
        // and drop_lng get 0.0 and the seven strings get null from their declared defaults; the
        // trailing null fills the marker slot.
        return localCtor.newInstance(
            id, name, dropLat, dropLng, dropLabel, dropPhone, dropAddress,
            itemDescription, note, createdAt, updatedAt, mask, null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiDispatchPreset?) {
        // Null is rejected here; a null preset can be written only through nullSafe().
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("drop_lat"); doubleAdapter.toJson(writer, value_.drop_lat)
        writer.name("drop_lng"); doubleAdapter.toJson(writer, value_.drop_lng)
        writer.name("drop_label"); nullableStringAdapter.toJson(writer, value_.drop_label)
        writer.name("drop_phone"); nullableStringAdapter.toJson(writer, value_.drop_phone)
        writer.name("drop_address"); nullableStringAdapter.toJson(writer, value_.drop_address)
        writer.name("item_description"); nullableStringAdapter.toJson(writer, value_.item_description)
        writer.name("note"); nullableStringAdapter.toJson(writer, value_.note)
        writer.name("created_at"); nullableStringAdapter.toJson(writer, value_.created_at)
        writer.name("updated_at"); nullableStringAdapter.toJson(writer, value_.updated_at)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ApiDispatchPreset)"
}
