/*
 * Converts VerifyCodeResponse to and from JSON with Moshi, reading the "verified" boolean and the
 * nullable "user" profile through delegate adapters. fromJson records which keys appeared in a bit
 * mask and picks a constructor from it, while toJson always writes both keys.
 */
package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyCodeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VerifyCodeResponse>() {
    /**
     * The name order fixes the indexes selectName returns below: 0 for "verified", 1 for "user",
     * and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("verified",
        "user")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "verified")

    private val nullableProfileAdapter: JsonAdapter<Profile?> =
        moshi.adapter(Profile::class.java, emptySet(), "user")

    /**
     * Looked up on the first object with a missing key, then reused; two threads racing here only
     * repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<VerifyCodeResponse>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("VerifyCodeResponse").append(')') }

    override fun fromJson(reader: JsonReader): VerifyCodeResponse {
        var verified: Boolean? = false
        var user: Profile? = null
        // Starts with every bit set, and each key read clears its own bit, so bit 0 stands for
        // verified and bit 1 for user.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for verified throws rather than being stored, so the !! below
                    // cannot fail once bit 0 is cleared.
                    verified = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("verified", "verified", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    user = nullableProfileAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With both keys seen, -1 with bits 0 and 1 cleared is 0xfffffffc. With only "verified"
        // present the mask stays 0xfffffffe, so the reflective path runs and user takes its
        // default.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return VerifyCodeResponse(
                verified = verified!!,
                user = user
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<VerifyCodeResponse> = this.constructorRef ?:
                    VerifyCodeResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                            Profile::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which arguments to replace with their defaults, and
            // the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                verified,
                user,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VerifyCodeResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("verified")
        booleanAdapter.toJson(writer, value_.verified)
        writer.name("user")
        nullableProfileAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
