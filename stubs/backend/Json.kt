// Stand-in for the Vybz marketplace backend and Supabase Auth (no real service): JSON, request,
// response and multipart helpers shared by the stand-in's handlers.
package stub.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.time.temporal.ChronoUnit

typealias Obj = MutableMap<String, Any?>

/** A refused request: [code] with a JSON [body]. */
class ApiError(val code: Int, val body: Map<String, Any?>) : RuntimeException(body.toString())

fun fail(code: Int, error: String, message: String): Nothing =
    throw ApiError(code, mapOf("error" to error, "message" to message))

fun badRequest(message: String): Nothing = fail(400, "validation_failed", message)
fun notFound(what: String): Nothing = fail(404, "not_found", "$what not found")

fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)
    fun parse(text: String): Any? = if (text.isBlank()) null else adapter.fromJson(text)
    fun write(value: Any): String = adapter.toJson(value)
}

// ── Loose readers for values parsed by Moshi (every number arrives as a Double). ──

fun Any?.asText(): String? = when (this) {
    null -> null
    is String -> this
    is Double -> if (this % 1.0 == 0.0) toLong().toString() else toString()
    else -> toString()
}

fun Any?.asLong(field: String): Long? = when (this) {
    null -> null
    is Number -> toDouble().let { d ->
        if (d.isNaN() || d.isInfinite() || d % 1.0 != 0.0) badRequest("$field must be a whole number")
        d.toLong()
    }
    is String -> trim().toLongOrNull()
        ?: trim().toDoubleOrNull()?.asLong(field)
        ?: badRequest("$field must be a whole number")
    else -> badRequest("$field must be a whole number")
}

fun Any?.asDouble(field: String): Double? = when (this) {
    null -> null
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull() ?: badRequest("$field must be a number")
    else -> badRequest("$field must be a number")
}

fun Any?.asBool(field: String): Boolean = when (this) {
    null -> false
    is Boolean -> this
    is String -> when (lowercase()) { "true", "1" -> true; "false", "0", "" -> false; else -> badRequest("$field must be true or false") }
    is Number -> toDouble() != 0.0
    else -> badRequest("$field must be true or false")
}

@Suppress("UNCHECKED_CAST")
fun Any?.asObj(field: String): Map<String, Any?> = this as? Map<String, Any?> ?: badRequest("$field must be an object")

fun Any?.asList(field: String): List<Any?> = this as? List<Any?> ?: badRequest("$field must be a list")

/** Integral seed numbers become Long (the app reads them as Long/Int); others stay Double. */
fun normalizeNumbers(v: Any?): Any? = when (v) {
    is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong() else v
    is Map<*, *> -> LinkedHashMap<String, Any?>().apply { v.forEach { (k, x) -> put(k.toString(), normalizeNumbers(x)) } }
    is List<*> -> v.mapTo(ArrayList()) { normalizeNumbers(it) }
    else -> v
}

// ── Requests and responses. ──

class Req(
    val method: String,
    val path: String, // no leading or trailing slash
    val query: Map<String, String>,
    val headers: Map<String, String>, // lower-case names
    val body: ByteArray,
) {
    val segs: List<String> = path.split('/')
    val host: String get() = headers["host"] ?: "127.0.0.1:${StubBackend.port}"
    val base: String get() = "http://$host"

    val json: Map<String, Any?> by lazy {
        val parsed = try {
            Json.parse(String(body, UTF_8))
        } catch (e: Exception) {
            badRequest("Body is not valid JSON")
        }
        when (parsed) {
            null -> emptyMap()
            else -> parsed.asObj("body")
        }
    }

    fun bearer(): String? = headers["authorization"]?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** Captures of `*` segments when [m] and [pattern] match this request, else null. */
    fun on(m: String, pattern: String): List<String>? {
        if (method != m) return null
        val ps = pattern.split('/')
        if (ps.size != segs.size) return null
        val caps = ArrayList<String>()
        for (i in ps.indices) if (ps[i] == "*") caps += segs[i] else if (ps[i] != segs[i]) return null
        return caps
    }

    companion object {
        fun from(ex: HttpExchange): Req {
            val query = LinkedHashMap<String, String>()
            ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                val k = URLDecoder.decode(it.substringBefore('='), UTF_8)
                query[k] = URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
            }
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to (v.firstOrNull() ?: "") }
            return Req(ex.requestMethod.uppercase(), ex.requestURI.path.trim('/'), query, headers, ex.requestBody.readAllBytes())
        }
    }
}

class Res(val code: Int, val type: String, val body: ByteArray) {
    companion object {
        fun json(value: Map<String, Any?>, code: Int = 200) =
            Res(code, "application/json; charset=utf-8", Json.write(value).toByteArray(UTF_8))
        fun html(text: String, code: Int = 200) = Res(code, "text/html; charset=utf-8", text.toByteArray(UTF_8))
        fun noContent() = Res(204, "application/json", ByteArray(0))
    }
}

// ── multipart/form-data ──

class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim('"')
        ?: badRequest("Expected multipart/form-data with a boundary")
    val delim = "--$boundary".toByteArray(ISO_8859_1)
    val nextDelim = "\r\n--$boundary".toByteArray(ISO_8859_1)
    val parts = ArrayList<Part>()
    var pos = indexOf(body, delim, 0).takeIf { it >= 0 } ?: badRequest("Malformed multipart body")
    while (true) {
        pos += delim.size
        if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
        if (pos + 1 < body.size && body[pos] == '\r'.code.toByte()) pos += 2
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(ISO_8859_1), pos)
        if (headerEnd < 0) badRequest("Malformed multipart body")
        val headerLines = String(body, pos, headerEnd - pos, UTF_8).split("\r\n")
        val end = indexOf(body, nextDelim, headerEnd + 4).takeIf { it >= 0 } ?: badRequest("Malformed multipart body")
        val disposition = headerLines.firstOrNull { it.startsWith("content-disposition:", true) } ?: ""
        val type = headerLines.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()
        val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition.substringAfter(':'))?.groupValues?.get(1) ?: ""
        val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        parts += Part(name, file, type, body.copyOfRange(headerEnd + 4, end))
        pos = end + 2
    }
    return parts
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
