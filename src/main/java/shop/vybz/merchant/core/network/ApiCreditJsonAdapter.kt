/*
 * Converts a JSON object with keys balance, rate and entries to and from ApiCredit, using a Long
 * adapter and an adapter for a list of ApiCreditEntry. Reading records in a bit mask which keys
 * appeared. If all three were read, it builds the object with the plain constructor; otherwise it
 * uses the reflective defaults constructor. Writing always emits all three keys.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiCreditJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApiCredit>() {
  /**
   * selectName returns this list's index, 0 to 2, for a known key, or -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("balance", "rate", "entries")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "balance")

  private val listOfApiCreditEntryAdapter: JsonAdapter<List<ApiCreditEntry>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiCreditEntry::class.java),
      emptySet(), "entries")

  @Volatile
  private var constructorRef: Constructor<ApiCredit>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("ApiCredit").append(')') }

  override fun fromJson(reader: JsonReader): ApiCredit {
    var balance: Long? = 0L
    var rate: Long? = 0L
    var entries: List<ApiCreditEntry>? = null
    // Starts with every bit set, and each key read clears its bit (1 for balance, 2 for rate, 4
    // for entries), so the bits still set mark parameters left to their defaults.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for any of the three keys throws instead of falling back to a
          // default.
          balance = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("balance", "balance",
              reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          rate = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rate", "rate", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          entries = listOfApiCreditEntryAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("entries", "entries", reader)
          mask = mask and 0xfffffffb.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only when all three low bits were cleared; for example, a body with just balance
    // leaves 0xfffffffe and takes the else branch.
    if (mask == 0xfffffff8.toInt()) {
      return ApiCredit(
        balance = balance!!,
        rate = rate!!,
        entries = entries!!,
      )
    } else {
      // Looked up once and then kept in constructorRef; the trailing Int and marker parameters are
      // Kotlin's defaults-constructor form.
      val localConstructor = this.constructorRef ?:
          ApiCredit::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          balance,
          rate,
          entries,
          mask,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ApiCredit?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("balance")
    longAdapter.toJson(writer, value_.balance)
    writer.name("rate")
    longAdapter.toJson(writer, value_.rate)
    writer.name("entries")
    listOfApiCreditEntryAdapter.toJson(writer, value_.entries)
    writer.endObject()
  }
}
