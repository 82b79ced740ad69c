/*
 * Converts Profile to and from JSON through Moshi, handing each value to a long, string,
 * nullable-string or boolean adapter. Reading walks the object's names, matches each against the
 * option list, and clears one bit of a mask for each field seen. When all twelve fields arrive it
 * calls the primary constructor. Otherwise it passes the mask to Kotlin's defaults constructor,
 * found by reflection and cached, so missing fields take their declared defaults. Writing emits
 * every field in the same order.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Mirrors [Profile] field for field.
 */
class ProfileJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Profile>() {
  /**
   * selectName returns the position of a name in this list, or -1 for an unknown one; position i
   * picks both the when branch and mask bit i, so the order must match Profile's parameters.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "name", "role", "status",
      "business_name", "vendor_type", "window_shopper_mode", "two_factor_enabled", "whatsapp_number",
      "offers_pickup", "offers_delivery")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "email")

  /**
   * Same String type as stringAdapter but nullable, so a JSON null is accepted for name,
   * business_name and whatsapp_number instead of throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "window_shopper_mode")

  @Volatile
  private var constructorRef: Constructor<Profile>? = null

  /**
   * Capacity 29 is exactly the length of the built string: 21 + 7 + 1 characters.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Profile").append(')')
  }

  override fun fromJson(reader: JsonReader): Profile {
    var id: Long? = 0L
    var email: String? = null
    var name: String? = null
    var role: String? = null
    var status: String? = null
    var business_name: String? = null
    var vendor_type: String? = null
    var window_shopper_mode: Boolean? = false
    var two_factor_enabled: Boolean? = false
    var whatsapp_number: String? = null
    var offers_pickup: Boolean? = false
    var offers_delivery: Boolean? = false
    // All 32 bits start set, and each field read clears its own bit, so a bit still set means that
    // field was absent and should take its default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          // 0xfffffffe clears bit 0, which is id's position in options; each later branch clears
          // the next bit up.
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          // A JSON null is stored and still clears the bit, so the field counts as present.
          name = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          business_name = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          vendor_type = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("vendor_type", "vendor_type", reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          window_shopper_mode = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("window_shopper_mode", "window_shopper_mode", reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          two_factor_enabled = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("two_factor_enabled", "two_factor_enabled", reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> {
          whatsapp_number = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffdff.toInt()
        }
        10 -> {
          offers_pickup = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("offers_pickup", "offers_pickup", reader)
          mask = mask and 0xfffffbff.toInt()
        }
        11 -> {
          offers_delivery = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("offers_delivery", "offers_delivery", reader)
          mask = mask and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff000 means bits 0 through 11, one for each field, were all cleared; the !! checks hold
    // because every non-null branch throws on null.
    if (mask == 0xfffff000.toInt()) {
      // All parameters present, no need to use constructor
      return Profile(
          id!!,
          email!!,
          name,
          role!!,
          status!!,
          business_name,
          vendor_type!!,
          window_shopper_mode!!,
          two_factor_enabled!!,
          whatsapp_number,
          offers_pickup!!,
          offers_delivery!!
      )
    }
    // Example: JSON with only id and email leaves mask 0xfffffffc, and bits 2–11 tell this
    // constructor to use defaults for the other ten parameters; the trailing Int and marker slots
    // belong to Kotlin's defaults-constructor signature.
    val localConstructor = this.constructorRef ?:
        Profile::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Values passed for absent fields are ignored wherever their mask bit is set; null fills the
    // marker slot.
    return localConstructor.newInstance(
        id,
        email,
        name,
        role,
        status,
        business_name,
        vendor_type,
        window_shopper_mode,
        two_factor_enabled,
        whatsapp_number,
        offers_pickup,
        offers_delivery,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Profile?) {
    // A null Profile cannot be written directly; callers that need null use nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields are written in declaration order under the same names fromJson reads, so the output
    // reads back through this adapter.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("business_name")
    nullableStringAdapter.toJson(writer, value_.business_name)
    writer.name("vendor_type")
    stringAdapter.toJson(writer, value_.vendor_type)
    writer.name("window_shopper_mode")
    booleanAdapter.toJson(writer, value_.window_shopper_mode)
    writer.name("two_factor_enabled")
    booleanAdapter.toJson(writer, value_.two_factor_enabled)
    writer.name("whatsapp_number")
    nullableStringAdapter.toJson(writer, value_.whatsapp_number)
    writer.name("offers_pickup")
    booleanAdapter.toJson(writer, value_.offers_pickup)
    writer.name("offers_delivery")
    booleanAdapter.toJson(writer, value_.offers_delivery)
    writer.endObject()
  }
}
