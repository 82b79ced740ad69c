package shop.vybz.merchant.core.dispatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pure parser for Google Maps links and coordinate text, plus a short-link
 * redirect reader.
 */
object GoogleMapsLink {

    // !3d<lat>!4d<lng> — the data-embed pin inside long share links.
    private val D_PARAMS = Regex("""!3d(-?\d{1,3}\.\d+)!4d(-?\d{1,3}\.\d+)""")

    // @<lat>,<lng>
    private val AT_COORDS = Regex("""@(-?\d{1,2}\.\d+),(-?\d{1,3}\.\d+)""")

    // ?q=<lat>,<lng> /query= /destination= /ll=  (comma may be %2C or space)
    private val QUERY_PARAM =
        Regex("""[?&](?:q|query|destination|ll)=(-?\d{1,2}\.\d+)(?:%2C|,|\s)+(-?\d{1,3}\.\d+)""")

    // Bare "<lat>,<lng>" pair, not glued to surrounding digits or dots.
    private val BARE_PAIR =
        Regex("""(?<![\d.])(-?\d{1,2}\.\d+),\s*(-?\d{1,3}\.\d+)(?![\d.])""")

    private val URL = Regex("""https?://\S+""")

    fun parse(text: String): Pair<Double, Double>? {
        val t = text.trim()
        if (t.isEmpty()) return null

        // The pair before '?' or ';' is read first; failing that (a geo:0,0 placeholder), the
        // one in the query part.
        if (t.startsWith("geo:")) {
            val body = t.removePrefix("geo:").substringBefore('?').substringBefore(';')
            return bare(body) ?: bare(t.substringAfter('?', ""))
        }
        // Order matters: the !3d/!4d pin is tried before @ coordinates, which come earlier in long
        // links.
        D_PARAMS.find(t)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        AT_COORDS.find(t)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        QUERY_PARAM.find(t)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        return bare(t)
    }

    /**
     * Plain substring match anywhere in the text, not a host check.
     */
    fun looksLikeShortLink(text: String): Boolean =
        listOf("goo.gl", "maps.app").any { text.contains(it) }

    /** Follow a short link's redirects and parse the landed URL, or its Location header. */
    suspend fun resolve(text: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        val url = URL.find(text)?.value ?: return@withContext null
        val request = Request.Builder().url(url).get().build()
        try {
            val client = OkHttpClient.Builder().followRedirects(true).build()
            client.newCall(request)
                .execute()
                .use { response ->
                    parse(response.request.url.toString())
                        ?: response.header("location")?.let { parse(it) }
                }
        } catch (_: Exception) {
            // Any network or parse failure yields null, the same as finding no coordinates.
            null
        }
    }

    private fun bare(text: String): Pair<Double, Double>? =
        BARE_PAIR.find(text)?.let { valid(it.groupValues[1], it.groupValues[2]) }

    private fun valid(latText: String, lngText: String): Pair<Double, Double>? {
        val lat = latText.toDoubleOrNull() ?: return null
        val lng = lngText.toDoubleOrNull() ?: return null
        // D_PARAMS allows three-digit latitudes, so out-of-range values are rejected here.
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return null
        return lat to lng
    }
}
